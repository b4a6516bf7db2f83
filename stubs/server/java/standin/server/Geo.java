// Stand-in for the taxi agency's server and for Google's directions web service:
// straight-line distances, and GET/POST /maps/api/directions/json?origin=LAT,LNG&destination=LAT,LNG
// answered with one route computed from the two points (straight line x a road factor, a fixed speed)
// whose overview_polyline is the two points in Google's encoded polyline format.
package standin.server;

import java.util.Map;

final class Geo {
    private Geo() {}

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0088 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static Agency.Reply directions(Map<String, String> q, AgencyData data) {
        double[] from = point(q.get("origin")), to = point(q.get("destination"));
        if (from == null || to == null)
            return new Agency.Reply(Json.obj().put("status", "INVALID_REQUEST").put("routes", Json.arr()).toString(),
                    "directions: origin/destination missing");
        double factor = data.n("directions.roadFactor") > 0 ? data.n("directions.roadFactor") : 1;
        long metres = Math.round(km(from[0], from[1], to[0], to[1]) * 1000 * factor);
        long seconds = Math.round(metres / 1000.0 / speedKmh(data) * 3600);
        Json leg = Json.obj()
                .put("distance", Json.obj().put("value", metres).put("text", metres < 1000 ? metres + " m" : String.format(java.util.Locale.ROOT, "%.1f km", metres / 1000.0)))
                .put("duration", Json.obj().put("value", seconds).put("text", Math.max(1, Math.round(seconds / 60.0)) + " mins"));
        Json route = Json.obj()
                .put("legs", Json.arr().add(leg))
                .put("overview_polyline", Json.obj().put("points", encodePolyline(from, to)));
        return new Agency.Reply(Json.obj().put("status", "OK").put("routes", Json.arr().add(route)).toString(),
                "directions: " + metres + " m, " + seconds + " s");
    }

    static double speedKmh(AgencyData data) {
        return data.n("directions.speedKmh") > 0 ? data.n("directions.speedKmh") : 30;
    }

    /** "LAT,LNG" -> {lat, lng}, or null. */
    private static double[] point(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            return p.length == 2 ? new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Google's encoded polyline: each coordinate as a delta in 1e-5 degrees, zigzag-signed, in 5-bit chunks + 63. */
    static String encodePolyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - prevLat, out);
            encode(lng - prevLng, out);
            prevLat = lat;
            prevLng = lng;
        }
        return out.toString();
    }

    private static void encode(long delta, StringBuilder out) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
