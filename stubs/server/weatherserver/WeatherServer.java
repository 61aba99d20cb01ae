/*
 * Stand-in for the weather service, which cannot be had here. A small HTTP server on the JDK's own
 * server, listening on port 80 of 127.0.0.1; stubs/hosts points the service's host names there.
 * Every answer is computed from the request and the places in places.txt: the weather of a place
 * at an hour follows from its climate figures, the hour, the sun and a cloud field that drifts
 * over the map.
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class WeatherServer {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final String[] CLOUD_WORDS = { "Clear", "Mostly clear", "Partly cloudy", "Cloudy", "Overcast" };
    private static final String[] PRECIP_WORDS = { "", "light ", "", "heavy " };
    private static final String[] PRECIP_TYPES = { "rain", "sleet", "snow" };
    /** Places farther than this from a point are not "nearby". */
    private static final double NEARBY_KM = 100;
    /** Degrees of longitude a layer image spans across its width. */
    private static final double LAYER_SPAN = 8;

    private final List<Place> places;

    private WeatherServer(List<Place> places) {
        this.places = places;
    }

    /**
     * Starts the server once in this JVM; later calls, from any class loader, do nothing until it
     * is stopped.
     */
    public static synchronized void ensureStarted() throws IOException {
        if (System.getProperties().get("weatherserver") != null) {
            return;
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 80), 64);
        server.createContext("/", new WeatherServer(readPlaces())::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "weather-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put("weatherserver", server);
    }

    /**
     * Stops the server, as if the service could not be reached.
     */
    public static synchronized void stop() {
        HttpServer server = (HttpServer) System.getProperties().remove("weatherserver");
        if (server != null) {
            server.stop(0);
        }
    }

    private static List<Place> readPlaces() throws IOException {
        List<Place> list = new ArrayList<Place>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    list.add(new Place(line.split("#")));
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body;
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            String path = exchange.getRequestURI().getPath();
            if (host.startsWith("ping.weather.example")) {
                body = text("ok\n");
            } else if (path.equals("/gp/search.php")) {
                body = text(search(required(q, "q")));
            } else if (path.equals("/gp/coord-search.php")) {
                body = text(nearby(number(q, "lat"), number(q, "lon")));
            } else if (path.equals("/gp/data-tz-combined.php")) {
                body = text(data(required(q, "type"), place(q), new Units(q.get("measure"))));
            } else if (path.equals("/gp/info-tz2.php")) {
                body = text(timestamps(place(q)));
            } else if (path.equals("/gp/layer.php")) {
                type = "image/png";
                body = layer(place(q), q);
            } else {
                throw new NotFound(path);
            }
        } catch (NotFound e) {
            status = 404;
            body = text(e.getMessage() + "\n");
        } catch (RuntimeException e) {
            status = 400;
            body = text(e + "\n");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- places

    private String search(String query) {
        StringBuilder sb = new StringBuilder();
        for (Place p : places) {
            if (p.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                sb.append(p.id).append('#').append(p.name).append('#').append(p.country).append('#')
                        .append(p.lat).append('#').append(p.lon).append('#').append(p.rank).append('\n');
            }
        }
        return sb.toString();
    }

    private String nearby(double lat, double lon) {
        StringBuilder sb = new StringBuilder("# places within " + (int) NEARBY_KM + " km\n");
        List<Place> sorted = new ArrayList<Place>(places);
        sorted.sort(Comparator.comparingDouble(p -> p.distanceKm(lat, lon)));
        for (Place p : sorted) {
            double km = p.distanceKm(lat, lon);
            if (km <= NEARBY_KM) {
                sb.append(p.id).append('#').append(p.name).append('#').append(p.country).append('#')
                        .append(p.lon).append('#').append(p.lat).append('#')
                        .append(String.format(Locale.ROOT, "%.1f", km)).append('#').append(p.rank).append('\n');
            }
        }
        return sb.toString();
    }

    /** The place named by l=id, else the one nearest to lon= and lat=. */
    private Place place(Map<String, String> q) {
        if (q.containsKey("l")) {
            for (Place p : places) {
                if (String.valueOf(p.id).equals(q.get("l"))) {
                    return p;
                }
            }
            throw new NotFound("no place " + q.get("l"));
        }
        double lat = number(q, "lat");
        double lon = number(q, "lon");
        return places.stream().min(Comparator.comparingDouble(p -> p.distanceKm(lat, lon))).get();
    }

    // ---------------------------------------------------------------- weather records

    private String data(String type, Place p, Units u) {
        StringBuilder sb = new StringBuilder("# " + p.name + " " + p.country + " " + u.measure + "\n");
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        // Current conditions come from the same modelled Sample as any forecast hour, whereas a
        // live service reports observed values for the present hour.
        if (type.equals("3")) {
            Sample s = new Sample(p, hour);
            sb.append(stamps(p, hour)).append('#').append(p.name).append('#').append(u.temp(s.temp)).append('#')
                    .append(u.decimal(u.wind(s.wind))).append('#').append(s.windDir).append('#')
                    .append(u.pressure(s.pressure)).append('#').append(u.decimal(u.tempExact(s.dewPoint))).append('#')
                    .append(Math.round(s.humidity)).append('#').append(u.decimal(s.visibility)).append('#')
                    .append(Math.round(s.cloud * 100)).append('#').append(s.code()).append('#')
                    .append(s.symbol()).append('#').append(local(p, hour)).append('#')
                    .append(local(p, hour.plus(1, ChronoUnit.HOURS))).append('#').append(s.summary()).append('\n');
        } else if (type.equals("1")) {
            Instant end = LocalDate.now(p.zone).plusDays(10).atStartOfDay(p.zone).toInstant();
            for (Instant t = hour; t.isBefore(end); t = t.plus(Duration.between(hour, t).toHours() < 48 ? 1 : 3, ChronoUnit.HOURS)) {
                Sample s = new Sample(p, t);
                sb.append(stamps(p, t)).append('#').append(u.temp(s.temp)).append('#')
                        .append(u.decimal(u.tempExact(s.feelsLike))).append('#').append(u.rain(s.rain)).append('#')
                        .append(s.rainProbability()).append('#').append(s.windDir).append('#')
                        .append(Math.round(u.wind(s.wind))).append('#').append(Math.round(s.humidity)).append('#')
                        .append(s.symbol()).append('#').append(s.summary()).append('\n');
            }
        } else if (type.equals("2")) {
            for (int d = 0; d < 10; d++) {
                sb.append(day(p, LocalDate.now(p.zone).plusDays(d), u)).append('\n');
            }
        } else {
            throw new NotFound("no data type " + type);
        }
        return sb.toString();
    }

    private String day(Place p, LocalDate date, Units u) {
        Instant midnight = date.atStartOfDay(p.zone).toInstant();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        double wind = 0;
        double rain = 0;
        double humidity = 0;
        int rainyHours = 0;
        for (int h = 0; h < 24; h++) {
            Sample s = new Sample(p, midnight.plus(h, ChronoUnit.HOURS));
            min = Math.min(min, u.temp(s.temp));
            max = Math.max(max, u.temp(s.temp));
            wind += s.wind / 24;
            rain += s.rain;
            humidity += s.humidity / 24;
            rainyHours += s.rain > 0 ? 1 : 0;
        }
        Sample noon = new Sample(p, midnight.plus(12, ChronoUnit.HOURS));
        double[] sun = p.sun(date);
        return stamps(p, midnight) + "#" + min + "#" + max + "#" + Math.round(u.wind(wind)) + "#" + noon.windDir
                + "#" + u.rain(rain) + "#" + (rainyHours * 100 / 24) + "#" + noon.symbol() + "#"
                + Math.round(humidity) + "#" + sunStamp(date, sun, 0) + "#" + sunStamp(date, sun, 1) + "#"
                + noon.summary();
    }

    /** Nine frames an hour apart, the fourth at the present hour, for radar, rain and clouds. */
    private String timestamps(Place p) {
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        StringBuilder frames = new StringBuilder();
        for (int k = 0; k < 9; k++) {
            frames.append(k == 0 ? "" : "#").append(stamps(p, hour.plus(k - 3, ChronoUnit.HOURS)));
        }
        return "# " + p.name + " frames\nrainrad:" + frames + "\nrain:" + frames + "\ncloudsat:" + frames + "\n";
    }

    private static String stamps(Place p, Instant t) {
        return STAMP.format(t.atZone(ZoneOffset.UTC)) + ":" + local(p, t);
    }

    private static String local(Place p, Instant t) {
        return STAMP.format(t.atZone(p.zone));
    }

    private static String sunStamp(LocalDate date, double[] sun, int index) {
        if (sun == null) {
            return "";
        }
        return STAMP.format(date.atStartOfDay().plusMinutes(Math.round(sun[index] * 60)));
    }

    // ---------------------------------------------------------------- map layers

    private byte[] layer(Place p, Map<String, String> q) {
        int w = (int) number(q, "w");
        int h = (int) number(q, "h");
        String layer = q.get("p");
        double hours = layer == null ? 0 : hours(LocalDateTime.parse(required(q, "t"), STAMP).toInstant(ZoneOffset.UTC));
        double perPixel = LAYER_SPAN / w;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double lat = p.lat - (y - h / 2.0) * perPixel;
                double lon = p.lon + (x - w / 2.0) * perPixel;
                int pixel;
                if (layer == null) {
                    pixel = 0xffdce8d6;
                    for (Place other : places) {
                        if (Math.hypot(other.lat - lat, other.lon - lon) < 3 * perPixel) {
                            pixel = other == p ? 0xffb71c1c : 0xff37474f;
                        }
                    }
                } else if (layer.equals("rad") || layer.equals("rain")) {
                    double rain = Sample.rainAt(Sample.cloudAt(lat, lon, hours), p.wetness);
                    pixel = (int) (Math.min(1, rain / 3) * 220) << 24 | 0x1e5adc;
                } else if (layer.equals("sat") || layer.equals("cloud")) {
                    pixel = (int) (Sample.cloudAt(lat, lon, hours) * 220) << 24 | 0xf5f5f5;
                } else {
                    throw new NotFound("no layer " + layer);
                }
                argb[y * w + x] = pixel;
            }
        }
        return png(w, h, argb);
    }

    private static byte[] png(int w, int h, int[] argb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        int c = argb[y * w + x];
                        z.write(new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c, (byte) (c >>> 24) });
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(header);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] { 8, 6, 0, 0, 0 });
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        d.write(name);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- requests

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static String required(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static double number(Map<String, String> q, String name) {
        return Double.parseDouble(required(q, name));
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static double hours(Instant t) {
        return t.getEpochSecond() / 3600.0;
    }

    private static final class NotFound extends RuntimeException {
        NotFound(String message) {
            super(message);
        }
    }

    // ---------------------------------------------------------------- model

    static final class Place {
        final long id;
        final String name;
        final String country;
        final double lat;
        final double lon;
        final int rank;
        final ZoneId zone;
        final double meanTemp;
        final double seasonalSwing;
        final double dailySwing;
        final double wetness;
        final double meanWind;

        Place(String[] f) {
            id = Long.parseLong(f[0]);
            name = f[1];
            country = f[2];
            lat = Double.parseDouble(f[3]);
            lon = Double.parseDouble(f[4]);
            rank = Integer.parseInt(f[5]);
            zone = ZoneId.of(f[6]);
            meanTemp = Double.parseDouble(f[7]);
            seasonalSwing = Double.parseDouble(f[8]);
            dailySwing = Double.parseDouble(f[9]);
            wetness = Double.parseDouble(f[10]);
            meanWind = Double.parseDouble(f[11]);
        }

        double distanceKm(double toLat, double toLon) {
            double dLat = Math.toRadians(toLat - lat);
            double dLon = Math.toRadians(toLon - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(toLat)) * Math.pow(Math.sin(dLon / 2), 2);
            return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }

        /** Sunrise and sunset as local hours of the day; {0, 24} in a polar day, null in a polar night. */
        double[] sun(LocalDate date) {
            double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + date.getDayOfYear()) / 365);
            double cosHour = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
            if (cosHour >= 1) {
                return null;
            }
            if (cosHour <= -1) {
                return new double[] { 0, 24 };
            }
            double offset = zone.getRules().getOffset(date.atStartOfDay(zone).toInstant()).getTotalSeconds() / 3600.0;
            double noon = 12 - (lon / 15 - offset);
            double half = Math.toDegrees(Math.acos(cosHour)) / 15;
            return new double[] { noon - half, noon + half };
        }
    }

    /** The weather of a place at an instant, in metric units. */
    static final class Sample {
        final double cloud;
        final double rain;
        final double temp;
        final double wind;
        final int windDir;
        final double humidity;
        final double pressure;
        final double dewPoint;
        final double visibility;
        final double feelsLike;
        final boolean day;

        Sample(Place p, Instant t) {
            double hours = hours(t);
            ZonedDateTime local = t.atZone(p.zone);
            double hourOfDay = local.getHour() + local.getMinute() / 60.0;
            cloud = cloudAt(p.lat, p.lon, hours);
            rain = rainAt(cloud, p.wetness);
            temp = p.meanTemp - p.seasonalSwing * Math.cos(2 * Math.PI * (local.getDayOfYear() - 20) / 365.25)
                    + p.dailySwing * Math.sin(2 * Math.PI * (hourOfDay - 9) / 24) - 3 * (cloud - 0.5);
            wind = Math.max(0.5, p.meanWind + 2.5 * Math.sin(hours / 7 + p.lon));
            windDir = (int) Math.floorMod(Math.round(hours * 12 + p.lat * 10), 360L);
            humidity = 55 + 40 * cloud;
            pressure = 1013 + 12 * Math.sin(hours / 31 + p.lat / 10);
            dewPoint = temp - (100 - humidity) / 5;
            visibility = 45 - 35 * cloud;
            feelsLike = temp < 10 ? temp - 0.7 * wind : temp;
            double[] sun = p.sun(local.toLocalDate());
            day = sun != null && hourOfDay >= sun[0] && hourOfDay < sun[1];
        }

        static double cloudAt(double lat, double lon, double hours) {
            double c = 0.5 + 0.3 * Math.sin(lat * 1.7 + hours / 9) + 0.3 * Math.sin(lon * 1.1 - hours / 13);
            return Math.max(0, Math.min(1, c));
        }

        /** Rain in mm an hour: none below 55 % cloud, then growing with the cloud and the wetness. */
        static double rainAt(double cloud, double wetness) {
            return cloud > 0.55 ? (cloud - 0.55) / 0.45 * 4 * wetness : 0;
        }

        int cloudDigit() {
            return cloud < 0.15 ? 0 : cloud < 0.35 ? 1 : cloud < 0.65 ? 2 : cloud < 0.85 ? 3 : 4;
        }

        /** 0 none, 1 light, 2 moderate, 3 heavy (overcast only), 4 thunder. */
        int precipDigit() {
            if (rain <= 0 || cloudDigit() < 2) {
                return 0;
            }
            if (rain > 3 && temp > 15) {
                return 4;
            }
            return rain < 1 ? 1 : rain < 3 || cloudDigit() < 4 ? 2 : 3;
        }

        /** 0 rain, 1 sleet, 2 snow. */
        int typeDigit() {
            int precip = precipDigit();
            return precip == 0 || precip == 4 || temp > 2 ? 0 : temp >= -1 ? 1 : 2;
        }

        int code() {
            return cloudDigit() * 100 + precipDigit() * 10 + typeDigit();
        }

        String symbol() {
            return (day ? "d" : "n") + String.format(Locale.ROOT, "%03d", code());
        }

        int rainProbability() {
            return (int) Math.round(Math.max(0, (cloud - 0.4) / 0.6) * 100);
        }

        String summary() {
            String words = CLOUD_WORDS[cloudDigit()];
            int precip = precipDigit();
            if (precip == 4) {
                return words + ", thunderstorms";
            }
            return precip == 0 ? words : words + ", " + PRECIP_WORDS[precip] + PRECIP_TYPES[typeDigit()];
        }
    }

    /** Values in the units a measure asks for: degF and inHg for us, mph for imperial and us. */
    static final class Units {
        final String measure;

        Units(String measure) {
            this.measure = measure == null ? "metric" : measure;
        }

        double tempExact(double celsius) {
            return measure.equals("us") ? celsius * 9 / 5 + 32 : celsius;
        }

        int temp(double celsius) {
            return (int) Math.round(tempExact(celsius));
        }

        double wind(double metresPerSecond) {
            switch (measure) {
                case "metrickmh":
                    return metresPerSecond * 3.6;
                case "imperial":
                case "us":
                    return metresPerSecond * 2.237;
                default:
                    return metresPerSecond;
            }
        }

        int pressure(double hectopascals) {
            return (int) Math.round(measure.equals("us") ? hectopascals * 0.02953 : hectopascals);
        }

        String rain(double millimetres) {
            boolean inches = measure.equals("imperial") || measure.equals("us");
            return String.format(Locale.ROOT, "%.2f", inches ? millimetres / 25.4 : millimetres);
        }

        String decimal(double value) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
    }
}
