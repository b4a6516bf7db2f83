// Stand-in for the taxi agency's server: orders and rides, its drivers, balances and payments.
// A ride's status: 0 searching (or booked for later), 1 driver on the way, 2 passenger on board,
// 4 cancelled by the passenger, 5 done. A driver is free when no ride of status 1 or 2 has them;
// a free driver that is asked accepts. Each pos poll moves the driver one step (of
// ride.stepsPerLeg) toward the pickup, then the destination(s); the ride ends with its price,
// computed from its car type's tariff and the straight-line distance.
package standin.server;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class Rides {
    static final class Ride {
        int id, type, status, leg, step;
        Users.User user;
        AgencyData.Driver driver;
        double fromLat, fromLng, toLat, toLng, to2Lat, to2Lng, km, price, stopPrice, paid;
        String fromAddress, toAddress, to2Address, weight, value, offcode, stop, dt, time, des = "";
        boolean willBack, reserved, endReported;
        Double star;
        Integer minutes;
        final LocalDateTime at = LocalDateTime.now();
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd"), TIME = DateTimeFormatter.ofPattern("HH:mm");
    private final AgencyData data;
    private final Map<Integer, Ride> rides = new LinkedHashMap<>();
    private int nextId = 1001;

    Rides(AgencyData data) {
        this.data = data;
    }

    /** near (t, x = lat, y = lng): the free drivers of car type t within near.radiusKm. */
    Agency.Reply near(Map<String, String> q) {
        List<AgencyData.Driver> l = nearby((int) num(q, "t"), num(q, "x"), num(q, "y"));
        l.removeIf(this::busy);
        Json drivers = Json.arr();
        for (AgencyData.Driver d : l) drivers.add(Json.obj().put("lat", d.lat).put("lng", d.lng).put("code", d.code));
        return new Agency.Reply(Json.obj().put("res", l.isEmpty() ? -1 : 1).put("drivers", drivers).toString(),
                "near: " + l.size() + " free driver(s) of type " + q.get("t"));
    }

    /** svr2: a ride now (res 1 with id and up to svr.maxDrivers nearest free drivers) or, with reserve=true, a booking. */
    Agency.Reply svr2(Users.User u, Map<String, String> q) {
        boolean reserve = "true".equals(q.get("reserve"));
        Ride active = unfinishedRide(u);
        if (active != null && !reserve)
            return new Agency.Reply(Json.obj().put("res", -4).put("id", active.id).put("serverID", active.id)
                    .put("driver", driverJson(active.driver)).toString(), "svr2: user " + u.id + " already has ride " + active.id);
        int limit = (int) data.n("blockAfterCancels");
        if (limit > 0 && u.cancels >= limit)
            return new Agency.Reply(Agency.res(-3), "svr2: user " + u.id + " blocked after " + u.cancels + " cancelled rides");
        AgencyData.CarType type = data.carType((int) num(q, "t"));
        if (type == null || num(q, "fromlat") == 0 || num(q, "fromlng") == 0)
            return new Agency.Reply(Agency.res(0), "svr2: refused, unknown car type or no origin");
        Ride r = new Ride();
        r.user = u;
        r.type = type.id;
        r.fromLat = num(q, "fromlat");
        r.fromLng = num(q, "fromlng");
        r.toLat = num(q, "tolat");
        r.toLng = num(q, "tolng");
        r.to2Lat = num(q, "to2lat");
        r.to2Lng = num(q, "to2lng");
        r.fromAddress = q.getOrDefault("fromAddress", "");
        r.toAddress = q.getOrDefault("toAddress", "");
        r.to2Address = q.getOrDefault("to2Address", "");
        r.weight = q.getOrDefault("weight", "");
        r.value = q.getOrDefault("value", "");
        r.offcode = q.getOrDefault("offcode", "0");
        r.willBack = "1".equals(q.get("willback"));
        r.stop = q.getOrDefault("min", "n");
        for (AgencyData.Stop s : data.stops) if (s.name().equals(r.stop)) r.stopPrice = s.price();
        r.km = r.toLat == 0 ? 0 : Geo.km(r.fromLat, r.fromLng, r.toLat, r.toLng)
                + (r.to2Lat == 0 ? 0 : Geo.km(r.toLat, r.toLng, r.to2Lat, r.to2Lng));
        r.price = price(type, r.km, r.willBack, r.stopPrice);
        if (reserve) {
            r.reserved = true;
            r.dt = q.get("dt");
            r.time = q.get("time");
            r.des = q.getOrDefault("des", "").trim();
            store(r);
            return new Agency.Reply(Json.obj().put("res", 1).put("id", r.id).toString(), "svr2: booking " + r.id + " stored for "
                    + r.time + " (option " + r.dt + "), price " + Json.number(r.price) + ", note \"" + r.des + "\"");
        }
        for (Ride old : rides.values())
            if (old.user == u && old.status == 0 && !old.reserved) old.status = 4; // a search left behind
        List<AgencyData.Driver> near = nearby(type.id, r.fromLat, r.fromLng);
        if (near.isEmpty()) return new Agency.Reply(Agency.res(-1), "svr2: no driver of type " + type.id + " nearby");
        List<AgencyData.Driver> free = near.stream().filter(d -> !busy(d)).limit(Math.max(1, (int) data.n("svr.maxDrivers")))
                .collect(Collectors.toList());
        if (free.isEmpty()) return new Agency.Reply(Agency.res(-2), "svr2: all drivers of type " + type.id + " nearby are busy");
        store(r);
        Json drivers = Json.arr();
        for (AgencyData.Driver d : free)
            drivers.add(Json.obj().put("ID", d.id).put("Name", d.name).put("Code", d.code).put("CarTyp", d.car)
                    .put("CarColor", d.colour).put("IP", ""));
        return new Agency.Reply(Json.obj().put("res", 1).put("id", r.id).put("drivers", drivers).toString(),
                "svr2: ride " + r.id + " (" + String.format(java.util.Locale.ROOT, "%.2f", r.km) + " km, price " + Json.number(r.price)
                        + ") offered to drivers " + free.stream().map(d -> String.valueOf(d.id)).collect(Collectors.joining(",")));
    }

    /** svrchoose (svrid, driver): the asked driver, if free, accepts and the ride gets them. */
    Agency.Reply svrchoose(Users.User u, Map<String, String> q) {
        Ride r = own(u, q.get("svrid"));
        AgencyData.Driver d = data.driver((int) num(q, "driver"));
        if (r == null || d == null) return new Agency.Reply(Agency.res(0), "svrchoose: no such ride or driver");
        boolean again = r.driver == d && (r.status == 1 || r.status == 2);
        if (!again) {
            if (r.status != 0 || r.reserved || d.carType != r.type || busy(d) || d.declines)
                return new Agency.Reply(Agency.res(-1), "svrchoose: driver " + d.id + " does not take ride " + r.id);
            r.driver = d;
            r.status = 1;
        }
        return new Agency.Reply(Json.obj().put("res", 1).put("id", r.id).put("driver", driverJson(d)).toString(),
                "svrchoose: driver " + d.id + " accepted ride " + r.id);
    }

    /** pos (svr): one step of the ride per poll; status 5 with the price once, res 10 after that. */
    Agency.Reply pos(Users.User u, Map<String, String> q) {
        Ride r = own(u, q.get("svr"));
        if (r == null) return new Agency.Reply(Agency.res(0), "pos: no such ride");
        if (r.status == 5 && r.endReported) return new Agency.Reply(Agency.res(10), "pos: ride " + r.id + " already finished");
        if (r.status == 4)
            return new Agency.Reply(Json.obj().put("res", 1).put("status", 4).put("price", 0).toString(), "pos: ride " + r.id + " was cancelled");
        if (r.status == 0) return new Agency.Reply(Json.obj().put("res", 1).put("status", 0).toString(), "pos: ride " + r.id + " has no driver yet");
        if (r.status != 5) step(r);
        AgencyData.Driver d = r.driver;
        Json j = Json.obj().put("res", 1).put("status", r.status).put("lat", d.lat).put("lng", d.lng).put("driverid", d.id);
        if (r.status == 5) {
            r.endReported = true;
            j.put("price", r.price);
        }
        String what = r.status == 1 ? "driving to the pickup" : r.status == 2 ? "passenger on board" : "ride done, price " + Json.number(r.price);
        return new Agency.Reply(j.toString(), "pos: ride " + r.id + " driver " + d.id + " " + what);
    }

    /** cancel (svr): "true" ends an open order or ride, "nosvr" when it has already ended. */
    Agency.Reply cancel(Users.User u, Map<String, String> q) {
        Ride r = own(u, q.get("svr"));
        if (r == null) return new Agency.Reply("false", "cancel: no such ride " + q.get("svr"));
        if (r.status >= 3) return new Agency.Reply("nosvr", "cancel: ride " + r.id + " already ended");
        if (r.driver != null) u.cancels++;
        r.status = 4;
        return new Agency.Reply("true", "cancel: ride " + r.id + " cancelled by the passenger");
    }

    /** mudebt (svr): balance, what was paid for the ride, and its discount code's value. */
    Agency.Reply mudebt(Users.User u, Map<String, String> q) {
        Ride r = own(u, q.get("svr"));
        if (r == null) return new Agency.Reply(Agency.res(0), "mudebt: no such ride");
        AgencyData.OffCode off = data.offCodes.get(r.offcode);
        return new Agency.Reply(Json.obj().put("res", 1).put("b", u.balance).put("pay", r.paid > 0 ? r.paid : null)
                .put("offvalue", off == null ? null : off.value()).put("offisstatic", off != null && off.isStatic()).toString(),
                "mudebt: ride " + r.id + " balance " + Json.number(u.balance) + ", paid " + Json.number(r.paid));
    }

    /** setpay (v, svr): pays v for the ride from the balance. */
    Agency.Reply setpay(Users.User u, Map<String, String> q) {
        Ride r = own(u, q.get("svr"));
        double v = num(q, "v");
        if (r == null || v <= 0) return new Agency.Reply("false", "setpay: no such ride or no amount");
        if (u.balance < v) return new Agency.Reply("nocreadit", "setpay: balance " + Json.number(u.balance) + " < " + Json.number(v));
        u.balance -= v;
        r.paid += v;
        u.ledger.add(new Users.Payment(-v, LocalDateTime.now(), "ride " + r.id));
        return new Agency.Reply("true", "setpay: " + Json.number(v) + " paid for ride " + r.id + " from the balance");
    }

    /** payreport: balance b and the ledger, newest first (-1 when empty). */
    Agency.Reply payreport(Users.User u) {
        Json rows = Json.arr();
        for (int i = u.ledger.size() - 1; i >= 0; i--) {
            Users.Payment p = u.ledger.get(i);
            rows.add(Json.obj().put("Value", p.value()).put("Status", 1).put("Date", DATE.format(p.at()))
                    .put("Time", TIME.format(p.at())).put("ref", p.ref()));
        }
        Json j = Json.obj().put("res", rows.size() == 0 ? -1 : 1).put("b", u.balance);
        if (rows.size() > 0) j.put("r", rows);
        return new Agency.Reply(j.toString(), "payreport: " + rows.size() + " row(s), balance " + Json.number(u.balance));
    }

    /** report: the user's rides, newest first (-1 when none). */
    Agency.Reply report(Users.User u) {
        List<Ride> mine = rides.values().stream().filter(r -> r.user == u).collect(Collectors.toList());
        if (mine.isEmpty()) return new Agency.Reply(Agency.res(-1), "report: no rides");
        Json rows = Json.arr();
        for (int i = mine.size() - 1; i >= 0; i--) {
            Ride r = mine.get(i);
            boolean done = r.status == 5;
            rows.add(Json.obj().put("ID", r.id).put("dname", r.driver == null ? "-" : r.driver.name)
                    .put("Name", r.driver == null ? null : r.driver.name).put("Code", r.driver == null ? null : r.driver.code)
                    .put("FromAddress", r.fromAddress).put("ToAddress", r.toLat == 0 ? null : r.toAddress).put("Status", r.status)
                    .put("KM", done ? Math.round(r.km * 10) / 10.0 : null).put("MinReal", done ? r.minutes : null)
                    .put("FinalPrice", done ? r.price : null).put("Date", DATE.format(r.at)).put("Time", TIME.format(r.at))
                    .put("Fromlat", r.fromLat).put("Fromlng", r.fromLng).put("Tolat", r.toLat).put("Tolng", r.toLng)
                    .put("To2lat", r.to2Lat).put("To2lng", r.to2Lng).put("Des", r.des));
        }
        return new Agency.Reply(Json.obj().put("res", 1).put("r", rows).toString(), "report: " + mine.size() + " ride(s)");
    }

    /** star (star, svr, des): the rating of a finished ride. */
    Agency.Reply star(Users.User u, Map<String, String> q) {
        Ride r = own(u, q.get("svr"));
        double s = num(q, "star");
        if (r == null || r.status != 5 || s < 0 || s > 5) return new Agency.Reply("false", "star: no finished ride " + q.get("svr") + " or bad rating");
        r.star = s;
        r.des = q.getOrDefault("des", "").trim();
        return new Agency.Reply("true", "star: ride " + r.id + " rated " + s);
    }

    /** support (svr = ride id or 0, des): stores the passenger's text. */
    Agency.Reply support(Users.User u, Map<String, String> q) {
        String des = q.getOrDefault("des", "").trim();
        int svr = (int) num(q, "svr");
        if (des.isEmpty() || (svr != 0 && own(u, q.get("svr")) == null))
            return new Agency.Reply("false", "support: empty text or not the user's ride");
        u.support.add(svr == 0 ? des : "ride " + svr + ": " + des);
        return new Agency.Reply("true", "support: text stored for user " + u.id + (svr == 0 ? "" : " about ride " + svr));
    }

    /** The login answer's svr: the user's ride that has a driver and has not ended, or null. */
    Json unfinished(Users.User u) {
        Ride r = unfinishedRide(u);
        if (r == null) return null;
        AgencyData.Driver d = r.driver;
        return Json.obj().put("Fromlat", r.fromLat).put("Fromlng", r.fromLng).put("FromAddress", r.fromAddress)
                .put("Tolat", r.toLat).put("Tolng", r.toLng).put("ToAddress", r.toAddress)
                .put("To2lat", r.to2Lat).put("To2lng", r.to2Lng).put("To2Address", r.to2Address)
                .put("BPrice", r.price - r.stopPrice).put("SPrice", r.stopPrice).put("ID", r.id).put("serverID", r.id)
                .put("DriverID", d.id).put("Willback", r.willBack ? 1 : 0)
                .put("drivername", d.name).put("drivercode", d.code).put("driverajancid", d.agencyId).put("driverajancip", "")
                .put("AjancName", d.agencyName).put("Phone", d.agencyPhone).put("drivermobile", d.mobile)
                .put("drivercar", d.car).put("drivercolor", d.colour).put("driverpelak", d.plate);
    }

    // ---- helpers ----

    /** The ride's price: as CabStart.showPrice/showPriceInUI, with km the straight line and minutes at price.speedKmh. */
    double price(AgencyData.CarType t, double km, boolean willBack, double stopPrice) {
        double minutes = km * 60 / (data.n("price.speedKmh") > 0 ? data.n("price.speedKmh") : 75);
        double kmp = km >= t.extraKM ? t.extraKMPrice : t.kmPrice;
        double p = t.startPrice + Math.max(0, km - t.minKM) * kmp + t.minPrice * minutes;
        if (willBack) p *= 1 + t.backinc / 100;
        p += stopPrice;
        double rod = data.s("curency").length() > 1 ? 1 : data.flag("isrial") ? 1000 : 100;
        int hour = LocalTime.now().getHour();
        if (t.nightInc > 0 && (hour >= t.nightStart || hour < t.nightEnd)) p *= 1 + t.nightInc / 100;
        double f = Math.round(p / rod) * rod;
        if (data.flag("roundto500")) {
            double mod = Math.round(f % (rod * 10));
            mod = mod <= rod * 2 ? 0 : mod >= rod * 8 ? rod * 10 : rod * 5;
            f = Math.floor(f / (rod * 10)) * rod * 10 + mod;
        }
        return f;
    }

    private void step(Ride r) {
        List<double[]> targets = new ArrayList<>();
        targets.add(new double[] {r.fromLat, r.fromLng});
        if (r.toLat != 0) targets.add(new double[] {r.toLat, r.toLng});
        if (r.to2Lat != 0) targets.add(new double[] {r.to2Lat, r.to2Lng});
        if (targets.size() == 1) targets.add(targets.get(0)); // no destination: the driver waits at the pickup
        int steps = Math.max(1, (int) data.n("ride.stepsPerLeg"));
        double[] t = targets.get(r.leg);
        AgencyData.Driver d = r.driver;
        int left = steps - r.step;
        d.lat = Math.round((d.lat + (t[0] - d.lat) / left) * 1e6) / 1e6;
        d.lng = Math.round((d.lng + (t[1] - d.lng) / left) * 1e6) / 1e6;
        if (++r.step < steps) return;
        r.leg++;
        r.step = 0;
        if (r.leg == 1) r.status = 2;
        if (r.leg == targets.size()) {
            r.status = 5;
            r.minutes = (int) Math.max(1, Math.round(r.km * 60 / Geo.speedKmh(data)));
        }
    }

    private Ride unfinishedRide(Users.User u) {
        for (Ride r : rides.values()) if (r.user == u && (r.status == 1 || r.status == 2)) return r;
        return null;
    }

    private boolean busy(AgencyData.Driver d) {
        for (Ride r : rides.values()) if (r.driver == d && (r.status == 1 || r.status == 2)) return true;
        return false;
    }

    /** Drivers of the car type within near.radiusKm of the point, nearest first. */
    private List<AgencyData.Driver> nearby(int type, double lat, double lng) {
        double radius = data.n("near.radiusKm") > 0 ? data.n("near.radiusKm") : 5;
        return data.drivers.stream().filter(d -> d.carType == type && Geo.km(lat, lng, d.lat, d.lng) <= radius)
                .sorted(Comparator.comparingDouble(d -> Geo.km(lat, lng, d.lat, d.lng))).collect(Collectors.toList());
    }

    private Ride own(Users.User u, String id) {
        Ride r = rides.get((int) AgencyData.num(id));
        return r != null && r.user == u ? r : null;
    }

    private void store(Ride r) {
        r.id = nextId++;
        rides.put(r.id, r);
    }

    private static Json driverJson(AgencyData.Driver d) {
        return Json.obj().put("ID", d.id).put("AjancID", d.agencyId).put("Code", d.code).put("CarTyp", d.car)
                .put("CarColor", d.colour).put("Pelak", d.plate).put("Name", d.name).put("AjancName", d.agencyName)
                .put("Phone", d.agencyPhone).put("Mobile", d.mobile).put("IP", "");
    }

    private static double num(Map<String, String> q, String key) {
        return AgencyData.num(q.get(key));
    }
}
