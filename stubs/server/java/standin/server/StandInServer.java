// Stand-in for the taxi agency's server (with its SMS gateway, its payment gateway page and
// Google's directions web service), on plain JDK 17: com.sun.net.httpserver, no libraries.
//
//   java -cp CLASSES standin.server.StandInServer [PORT [DATA_DIR]]   (127.0.0.1, port 12363)
//
// Tests use it in-process: StandInServer s = StandInServer.start(); ... s.address() ... s.stop();
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static final Set<String> UNLOGGED = Set.of("uu", "pp", "p", "k");
    private final HttpServer http;
    private final ExecutorService pool;
    private final Agency agency;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12363;
        Path dir = args.length > 1 ? Path.of(args[1]) : AgencyData.defaultDir();
        StandInServer s = start(port, dir);
        System.out.println("[standin] taxi agency stand-in on http://" + s.address() + " (data " + dir.toAbsolutePath() + ")");
    }

    /** Starts on a free port with the default data folder (see AgencyData.defaultDir). */
    public static StandInServer start() {
        return start(0);
    }

    public static StandInServer start(int port) {
        return start(port, AgencyData.defaultDir());
    }

    public static StandInServer start(int port, Path dataDir) {
        System.setProperty("java.awt.headless", "true");
        return new StandInServer(port, new AgencyData(dataDir));
    }

    private StandInServer(int port, AgencyData data) {
        agency = new Agency(data);
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:PORT", the form DataService.IP1 takes. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS "sent" to the mobile (any form: 0912..., 912...), or null. */
    public String lastSms(String mobile) {
        synchronized (agency) {
            return agency.users.lastSms(mobile);
        }
    }

    public double balance(String mobile) {
        synchronized (agency) {
            return user(mobile).balance;
        }
    }

    /** Tops up a user's balance (a line "top-up" in the payment report); the payment page never does. */
    public void addBalance(String mobile, double amount) {
        synchronized (agency) {
            Users.User u = user(mobile);
            u.balance += amount;
            u.ledger.add(new Users.Payment(amount, java.time.LocalDateTime.now(), "top-up"));
        }
    }

    /** Changes a key of data/settings.properties for this run, e.g. ("directcalc", "true"). */
    public void setSetting(String key, String value) {
        synchronized (agency) {
            agency.data.settings.setProperty(key, value);
        }
    }

    /** A declining driver is still listed as free but says no when svrchoose asks them. */
    public void setDriverDeclines(int driverId, boolean declines) {
        synchronized (agency) {
            agency.data.driver(driverId).declines = declines;
        }
    }

    /** The support texts a user sent, oldest first ("ride N: text" when about a ride). */
    public List<String> supportTexts(String mobile) {
        synchronized (agency) {
            return new ArrayList<>(user(mobile).support);
        }
    }

    private Users.User user(String mobile) {
        Users.User u = agency.users.byMobile(mobile);
        if (u == null) throw new IllegalArgumentException("no user with mobile " + mobile);
        return u;
    }

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "text/html; charset=UTF-8", note;
        byte[] body;
        Map<String, String> q = new LinkedHashMap<>();
        try {
            params(ex.getRequestURI().getRawQuery(), q);
            params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
            Agency.Reply r = null;
            if (path.startsWith("/mc/cu/") && path.endsWith(".php")) {
                r = agency.call(path.substring(7, path.length() - 4), q);
            } else if (path.equals("/maps/api/directions/json")) {
                r = Geo.directions(q, agency.data);
                type = "application/json; charset=UTF-8";
            } else if (path.equals("/mc/pay/start.php")) {
                r = new Agency.Reply(Pages.payPage(q), "payment page for " + q.get("p") + ": unpaid");
            }
            if (r != null) {
                body = r.body().getBytes(StandardCharsets.UTF_8);
                note = r.note();
            } else if (path.matches("/mc/pi/(profile|\\d{1,9})\\.png") && picture(path) >= 0) {
                body = Pages.picture(picture(path));
                type = "image/png";
                note = "placeholder picture";
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
                note = "404";
            }
        } catch (RuntimeException | IOException e) {
            status = 500;
            body = "error".getBytes(StandardCharsets.UTF_8);
            note = "500 " + e;
        }
        StringBuilder line = new StringBuilder("[standin] ").append(ex.getRequestMethod()).append(' ').append(path);
        q.forEach((k, v) -> {
            if (!UNLOGGED.contains(k)) line.append(' ').append(k).append('=').append(v.length() > 24 ? v.substring(0, 24) + "..." : v);
        });
        System.out.println(line.append(" -> ").append(note));
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        } catch (IOException ignored) {
            // the app gave up on the answer
        } finally {
            ex.close();
        }
    }

    /** 0 for profile.png, the driver code for a known driver's picture, -1 otherwise. */
    private int picture(String path) {
        String name = path.substring(7, path.length() - 4);
        if (name.equals("profile")) return 0;
        int code = Integer.parseInt(name);
        synchronized (agency) {
            return agency.data.drivers.stream().anyMatch(d -> d.code == code) ? code : -1;
        }
    }

    /** Form or query text into q; the first value of a name wins. */
    private static void params(String text, Map<String, String> q) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            if (!k.isEmpty()) q.putIfAbsent(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
