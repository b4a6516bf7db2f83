// Stand-in for the taxi agency's server: the /mc/cu/<file>.php calls. Accounts (reg, verify,
// login, forgot, sendverify) live here with the settings that login answers; everything a
// logged-in passenger asks (near, svr2, svrchoose, pos, cancel, mudebt, setpay, payreport,
// report, star, support) goes to Rides after the id/uu/pp check. The SMS gateway is Users.sms.
package standin.server;

import java.security.SecureRandom;
import java.util.Map;

final class Agency {
    /** A reply body, and one line saying what the call did (printed by the server). */
    record Reply(String body, String note) {}

    final AgencyData data;
    final Users users = new Users();
    final Rides rides;
    private final SecureRandom random = new SecureRandom();

    Agency(AgencyData data) {
        this.data = data;
        this.rides = new Rides(data);
    }

    /** Answers POST /mc/cu/{file}.php; null for a file the agency does not have (404). */
    synchronized Reply call(String file, Map<String, String> q) {
        switch (file) {
            case "reg": return reg(q);
            case "verify": return verify(q);
            case "login": return login(q);
            case "forgot": return forgot(q);
            case "sendverify": return sendVerify(q);
            case "near": case "svr2": case "svrchoose": case "pos": case "mudebt": case "payreport": case "report":
            case "cancel": case "setpay": case "star": case "support":
                break;
            default: return null;
        }
        Users.User u = users.auth(q);
        if (u == null) {
            boolean text = file.equals("cancel") || file.equals("setpay") || file.equals("star") || file.equals("support");
            return new Reply(text ? "false" : res(0), file + ": refused, id/uu/pp name no logged-in passenger");
        }
        switch (file) {
            case "near": return rides.near(q);
            case "svr2": return rides.svr2(u, q);
            case "svrchoose": return rides.svrchoose(u, q);
            case "pos": return rides.pos(u, q);
            case "cancel": return rides.cancel(u, q);
            case "mudebt": return rides.mudebt(u, q);
            case "setpay": return rides.setpay(u, q);
            case "payreport": return rides.payreport(u);
            case "report": return rides.report(u);
            case "star": return rides.star(u, q);
            default: return rides.support(u, q);
        }
    }

    // ---- accounts: m is the mobile after DataService.roundMobile, p the password ----

    private Reply reg(Map<String, String> q) {
        String m = Users.roundMobile(q.getOrDefault("m", "").trim()), p = q.getOrDefault("p", "");
        String name = q.getOrDefault("name", "").trim();
        if (!m.matches("9\\d{9}") || p.length() < 6 || name.length() < 2)
            return new Reply(res(-1), "reg: refused, bad mobile, password or name");
        Users.User u = users.byMobile(m);
        if (u != null && u.verified) return new Reply(res(-1), "reg: " + m + " is already registered");
        if (u == null) u = users.create(m);
        if (++u.signups > limit("reg.maxSignups", 5))
            return new Reply(res(-2), "reg: too many sign-ups for " + m);
        u.password = p;
        u.name = name;
        u.code = code();
        users.sms(m, "Verification code: " + u.code);
        return new Reply(Json.obj().put("res", 1).put("reged", false).toString(),
                "reg: user " + u.id + " stored unverified, code sent to " + m);
    }

    private Reply verify(Map<String, String> q) {
        Users.User u = users.byMobile(q.get("m"));
        if (u == null || !u.password.equals(q.get("p")))
            return new Reply(res(-1), "verify: no registration for this mobile and password");
        if (u.code == null || !u.code.equals(q.getOrDefault("name", "").trim()))
            return new Reply(res(-3), "verify: wrong code for " + u.mobile);
        u.verified = true;
        u.code = null;
        u.failures = 0;
        return new Reply(loginAnswer(u), "verify: " + u.mobile + " verified, user " + u.id + " logged in");
    }

    private Reply login(Map<String, String> q) {
        Users.User u = users.byMobile(q.get("m"));
        if (u == null) return new Reply(res(-1), "login: unknown mobile " + q.get("m"));
        int max = limit("login.maxFailures", 5);
        if (u.failures >= max) return new Reply(res(-3), "login: " + u.mobile + " locked after " + max + " failures");
        if (!u.password.equals(q.get("p"))) {
            u.failures++;
            return new Reply(res(u.failures >= max ? -3 : -1), "login: wrong password for " + u.mobile + " (" + u.failures + " of " + max + ")");
        }
        if (!u.verified) return new Reply(res(-2), "login: " + u.mobile + " not verified yet");
        u.failures = 0;
        return new Reply(loginAnswer(u), "login: user " + u.id + " logged in");
    }

    private Reply forgot(Map<String, String> q) {
        Users.User u = users.byMobile(q.get("m"));
        if (u == null) return new Reply("nothing", "forgot: unknown mobile " + q.get("m"));
        if (++u.forgots > limit("forgot.max", 3)) return new Reply("more", "forgot: too many requests for " + u.mobile);
        u.password = code();
        u.failures = 0;
        users.sms(u.mobile, "New password: " + u.password);
        return new Reply("sent", "forgot: new password sent to " + u.mobile);
    }

    private Reply sendVerify(Map<String, String> q) {
        Users.User u = users.byMobile(q.get("m"));
        if (u == null) return new Reply("nothing", "sendverify: unknown mobile " + q.get("m"));
        u.code = code();
        users.sms(u.mobile, "Verification code: " + u.code);
        return new Reply("sent", "sendverify: new code sent to " + u.mobile);
    }

    /** The settings a successful login or verify answers, with the user's id and unfinished ride. */
    private String loginAnswer(Users.User u) {
        Json j = Json.obj().put("res", 1).put("id", u.id);
        for (String k : new String[] {"payurl", "curency", "support"}) j.put(k, data.s(k));
        for (String k : new String[] {"payDef", "lyoff", "version"}) j.put(k, data.n(k));
        for (String k : new String[] {"isrial", "payinternal", "directcalc", "directpay", "serveronly", "serverclient", "roundto500"})
            j.put(k, data.flag(k));
        if (data.flag("points.enabled")) j.put("points", data.s("points")).put("pointprices", data.s("pointprices"));
        if (!data.s("msgstart").isEmpty()) j.put("msgstart", data.s("msgstart"));
        Json min = Json.arr();
        for (AgencyData.Stop s : data.stops) min.add(Json.obj().put("name", s.name()).put("price", s.price()));
        Json types = Json.arr();
        for (AgencyData.CarType t : data.carTypes) {
            Json o = Json.obj().put("name", t.name).put("id", t.id).put("backinc", t.backinc).put("startPrice", t.startPrice)
                    .put("minPrice", t.minPrice).put("kmPrice", t.kmPrice).put("extraKMPrice", t.extraKMPrice)
                    .put("extraKM", t.extraKM).put("minKM", t.minKM);
            if (t.nightInc > 0) o.put("nightInc", t.nightInc).put("nightStart", t.nightStart).put("nightEnd", t.nightEnd);
            types.add(o);
        }
        j.put("min", min).put("carTyp", types).put("zone", Json.obj().put("lat1", data.n("zone.lat1"))
                .put("lat2", data.n("zone.lat2")).put("lng1", data.n("zone.lng1")).put("lng2", data.n("zone.lng2")));
        Json svr = rides.unfinished(u);
        if (svr != null) j.put("svr", svr);
        return j.toString();
    }

    private String code() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private int limit(String key, int def) {
        return data.s(key).isEmpty() ? def : (int) data.n(key);
    }

    static String res(int res) {
        return "{\"res\":" + res + "}";
    }
}
