// Stand-in for the taxi agency's server: reads its data files (data/ beside java/):
// settings.properties (what login answers, plus the stand-in's own rules), cartypes.tsv (tariffs),
// stops.tsv (stop options), drivers.tsv (the fleet) and offcodes.tsv (discount codes).
// The .tsv files are tab-separated with a header line; '#' lines and blank lines are skipped.
package standin.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class AgencyData {
    static final class CarType {
        int id;
        String name;
        double startPrice, minPrice, kmPrice, extraKMPrice, extraKM, minKM, backinc;
        double nightInc; // 0 = no night surcharge
        int nightStart, nightEnd;
    }

    record Stop(String name, double price) {}

    record OffCode(double value, boolean isStatic) {}

    static final class Driver {
        int id, code, carType, agencyId;
        String name, car, colour, plate, mobile, agencyName, agencyPhone;
        double lat, lng; // where the driver is now; rides move it
        boolean declines; // set by tests: listed as free, but says no when asked
    }

    final Properties settings = new Properties();
    final List<CarType> carTypes = new ArrayList<>();
    final List<Stop> stops = new ArrayList<>();
    final List<Driver> drivers = new ArrayList<>();
    final Map<String, OffCode> offCodes = new HashMap<>();

    AgencyData(Path dir) {
        try (Reader r = Files.newBufferedReader(dir.resolve("settings.properties"), StandardCharsets.UTF_8)) {
            settings.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map<String, String> row : table(dir.resolve("cartypes.tsv"))) {
            CarType t = new CarType();
            t.id = Integer.parseInt(row.get("id"));
            t.name = row.get("name");
            t.startPrice = num(row.get("startPrice"));
            t.minPrice = num(row.get("minPrice"));
            t.kmPrice = num(row.get("kmPrice"));
            t.extraKMPrice = num(row.get("extraKMPrice"));
            t.extraKM = num(row.get("extraKM"));
            t.minKM = num(row.get("minKM"));
            t.backinc = num(row.get("backinc"));
            t.nightInc = num(row.get("nightInc"));
            t.nightStart = (int) num(row.get("nightStart"));
            t.nightEnd = (int) num(row.get("nightEnd"));
            carTypes.add(t);
        }
        for (Map<String, String> row : table(dir.resolve("stops.tsv")))
            stops.add(new Stop(row.get("name"), num(row.get("price"))));
        for (Map<String, String> row : table(dir.resolve("drivers.tsv"))) {
            Driver d = new Driver();
            d.id = Integer.parseInt(row.get("id"));
            d.code = Integer.parseInt(row.get("code"));
            d.name = row.get("name");
            d.carType = Integer.parseInt(row.get("carType"));
            d.car = row.get("car");
            d.colour = row.get("colour");
            d.plate = row.get("plate");
            d.mobile = row.get("mobile");
            d.agencyId = Integer.parseInt(row.get("agencyId"));
            d.agencyName = row.get("agencyName");
            d.agencyPhone = row.get("agencyPhone");
            d.lat = num(row.get("lat"));
            d.lng = num(row.get("lng"));
            drivers.add(d);
        }
        for (Map<String, String> row : table(dir.resolve("offcodes.tsv")))
            offCodes.put(row.get("code"), new OffCode(num(row.get("value")), Boolean.parseBoolean(row.get("static"))));
    }

    /** The data folder: -Dstandin.data, else stubs/server/data (or server/data, data) in the working folder or above it. */
    static Path defaultDir() {
        String p = System.getProperty("standin.data");
        if (p != null) return Path.of(p);
        for (Path d = Path.of("").toAbsolutePath(); d != null; d = d.getParent())
            for (String c : new String[] {"stubs/server/data", "server/data", "data"})
                if (Files.isRegularFile(d.resolve(c).resolve("drivers.tsv"))) return d.resolve(c);
        throw new IllegalStateException("stand-in data folder not found: run from the project's root or set -Dstandin.data");
    }

    CarType carType(int id) {
        for (CarType t : carTypes) if (t.id == id) return t;
        return null;
    }

    Driver driver(int id) {
        for (Driver d : drivers) if (d.id == id) return d;
        return null;
    }

    String s(String key) {
        return settings.getProperty(key, "").trim();
    }

    boolean flag(String key) {
        return Boolean.parseBoolean(s(key));
    }

    double n(String key) {
        return num(s(key));
    }

    static double num(String s) {
        try {
            return s == null || s.isBlank() || s.equals("-") ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<Map<String, String>> table(Path file) {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] cells = line.split("\t", -1);
                if (head == null) {
                    head = cells;
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < head.length; i++) row.put(head[i].trim(), i < cells.length ? cells[i].trim() : "");
                rows.add(row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }
}
