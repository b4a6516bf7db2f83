// Stand-in for the taxi agency's server (its passenger accounts) and for its SMS gateway:
// the gateway is not rebuilt, "sending" an SMS prints it and keeps it in an outbox.
package standin.server;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Users {
    static final class User {
        final int id;
        final String mobile;
        String password = "", name = "", code; // code: the last verification code sent
        boolean verified;
        int signups, failures, forgots, cancels;
        double balance;
        final List<Payment> ledger = new ArrayList<>();
        final List<String> support = new ArrayList<>();

        User(int id, String mobile) {
            this.id = id;
            this.mobile = mobile;
        }
    }

    /** One line of the payment report: a top-up (+) or a ride paid from the balance (-). */
    record Payment(double value, LocalDateTime at, String ref) {}

    private final Map<String, User> byMobile = new HashMap<>();
    private final Map<Integer, User> byId = new HashMap<>();
    private final Map<String, List<String>> outbox = new HashMap<>();
    private int nextId = 1;

    User byMobile(String mobile) {
        return mobile == null ? null : byMobile.get(roundMobile(mobile.trim()));
    }

    User create(String mobile) {
        User u = new User(nextId++, roundMobile(mobile));
        byMobile.put(u.mobile, u);
        byId.put(u.id, u);
        return u;
    }

    /** The user named by id whose uu (mobile) and pp (password), sent with every call, match; else null. */
    User auth(Map<String, String> q) {
        User u = byId.get((int) AgencyData.num(q.get("id")));
        return u != null && u.verified && u.mobile.equals(roundMobile(q.getOrDefault("uu", "")))
                && u.password.equals(q.get("pp")) ? u : null;
    }

    void sms(String mobile, String text) {
        System.out.println("[standin] SMS to " + mobile + ": " + text);
        outbox.computeIfAbsent(mobile, k -> new ArrayList<>()).add(text);
    }

    String lastSms(String mobile) {
        List<String> l = outbox.get(roundMobile(mobile));
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** As DataService.roundMobile: drops leading zeros and the 98 country code. */
    static String roundMobile(String m) {
        if (m.startsWith("+")) m = m.substring(1);
        if (m.startsWith("0")) m = m.substring(1);
        if (m.startsWith("98")) m = m.substring(2);
        while (m.startsWith("0")) m = m.substring(1);
        return m;
    }
}
