// Stand-in for the taxi agency's server: a tiny JSON writer for its replies.
// Every character outside printable ASCII is written as a backslash-u escape, so a reply
// reads the same whatever charset the app's InputStreamReader uses.
package standin.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class Json {
    private final boolean array;
    private final List<String> items = new ArrayList<>();

    private Json(boolean array) {
        this.array = array;
    }

    static Json obj() {
        return new Json(false);
    }

    static Json arr() {
        return new Json(true);
    }

    /** Adds "key": value to an object; value is a String, Number, Boolean, Json or null. */
    Json put(String key, Object value) {
        items.add(quote(key) + ":" + value(value));
        return this;
    }

    /** Adds a value to an array. */
    Json add(Object value) {
        items.add(value(value));
        return this;
    }

    int size() {
        return items.size();
    }

    @Override
    public String toString() {
        return (array ? "[" : "{") + String.join(",", items) + (array ? "]" : "}");
    }

    static String value(Object v) {
        if (v == null) return "null";
        if (v instanceof Json || v instanceof Boolean) return v.toString();
        if (v instanceof Number) return number(((Number) v).doubleValue());
        return quote(v.toString());
    }

    /** Whole numbers without ".0" or an exponent (prices, balances, ids), others in plain form. */
    static String number(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return "null";
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return BigDecimal.valueOf(d).toPlainString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
