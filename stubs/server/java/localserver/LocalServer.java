/*
 * Answers HTTP and HTTPS requests for the app's backend hosts and for a few public web APIs,
 * computing each reply from the JSON files in its data folder, the app's assets and whatever
 * earlier requests posted. handle merges the query string and any form-encoded body into one map.
 * It then calls route, which picks a handler by the Host header (port dropped) and the path. route
 * runs under the instance lock, so the in-memory lists and maps that posts fill are touched by one
 * request at a time. Each handler returns a Reply that handle writes back, with a bad argument or
 * date becoming a 400 and any other runtime failure a 500; start keeps one instance per JVM until
 * stop clears it.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Local stand-in for the app's own backend (*.example hosts) and the outside APIs it calls by fixed
 * URL (its own endpoints, Yelp, Foursquare). Key store and trust store password:
 * "localserver" (stubs/server/localserver.p12 holds the key, stubs/server/truststore.p12 its
 * self-signed certificate, with a SAN entry for every host in stubs/server/hosts).
 * Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https); the app's JVM resolves the hosts to
 * loopback with -Djdk.net.hosts.file=stubs/server/hosts. Files are found relative to the working
 * directory (the project root), or at -Dlocalserver.home (the stubs/server folder) and
 * -Dlocalserver.assets (the app's assets folder). Answers are computed from the JSON files in
 * stubs/server/data and the app's assets; posted data is kept in memory for the life of the JVM.
 */
@SuppressWarnings("unchecked")
public final class LocalServer {

    public static final String PASSWORD = "localserver";
    /** The only app id the backend knows; its files are the app's own assets. */
    static final String APP_ID = "1443";
    /** The API token the app signs flight searches with (FlightSearchRequest). */
    static final String FLIGHTS_TOKEN = "YOUR_API_TOKEN";

    private static LocalServer running;

    private final Path home;
    private final Path assets;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor;

    private final Map<String, long[]> ratings = new HashMap<>();
    private final List<byte[]> photoFiles = new ArrayList<>();
    private final Map<String, List<Integer>> photosByPoint = new HashMap<>();
    private final List<Map<String, String>> reviews = new ArrayList<>();
    private final List<Map<String, String>> newObjects = new ArrayList<>();
    private final List<Map<String, String>> orders = new ArrayList<>();
    private final List<Map<String, String>> companies = new ArrayList<>();
    private final Map<String, List<Object>> uploadedRoutes = new HashMap<>();
    private final Map<String, Search> searches = new HashMap<>();

    /** A flight search: one result chunk per gate, handed out one per poll; click ids to booking urls. */
    static final class Search {
        final List<JSONObject> chunks = new ArrayList<>();
        final Map<String, String> clicks = new HashMap<>();
        int delivered;
    }

    /** A reply: status, content type and body. */
    record Reply(int status, String type, byte[] body) {
    }

    public static synchronized LocalServer start() {
        if (running == null) {
            try {
                running = new LocalServer();
            } catch (Exception e) {
                throw new IllegalStateException("local server did not start", e);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (LocalServer.class) {
            http.stop(0);
            https.stop(0);
            executor.shutdownNow();
            if (running == this)
                running = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("local server on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    private LocalServer() throws Exception {
        home = Paths.get(System.getProperty("localserver.home",
                Files.isDirectory(Paths.get("stubs/server")) ? "stubs/server" : ".")).toAbsolutePath();
        assets = Paths.get(System.getProperty("localserver.assets",
                home.resolve("../../src/main/assets").normalize().toString())).toAbsolutePath();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName(System.getProperty("localserver.address", "127.0.0.1"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(home.resolve("localserver.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    // ---------------------------------------------------------------- plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "")
                    .toLowerCase(Locale.ROOT);
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("application/x-www-form-urlencoded"))
                q.putAll(form(new String(body, StandardCharsets.UTF_8)));
            synchronized (this) {
                reply = route(ex, host, ex.getRequestURI().getPath(), q, body, contentType);
            }
        } catch (IllegalArgumentException | java.time.DateTimeException e) {
            reply = json(400, error("bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            reply = json(500, error(e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(reply.status(), head ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head)
                out.write(reply.body());
        }
    }

    private Reply route(HttpExchange ex, String host, String path, Map<String, String> q, byte[] body,
                        String contentType) throws IOException {
        String method = ex.getRequestMethod();
        boolean post = method.equals("POST");
        Matcher m;
        if (host.matches("(api\\.portal|api\\.backend|portal)\\.example")) {
            if (path.equals("/api.php") && "getMainMenu".equals(q.get("action")))
                return mainJson(q.get("appId"), q.getOrDefault("lang", "en"));
            if ((m = match("/files/([^/]+)/(.+)", path)) != null)
                return appFile(m.group(1), m.group(2));
            if ((m = match("/api/point/(\\w+)", path)) != null)
                return point(m.group(1));
            if ((m = match("/shop/(\\w+)/products", path)) != null)
                return products(m.group(1));
            if ((m = match("/shop/(\\w+)/product/(\\w+)", path)) != null)
                return product(m.group(1), m.group(2));
            if ((m = match("/pages/(\\w+)/(\\w+)", path)) != null)
                return page(m.group(1), m.group(2));
            if ((m = match("/images/([\\w.-]+)\\.png", path)) != null)
                return picture(m.group(1));
        }
        if (host.equals("api.example") && path.equals("/api.php") && "invitation".equals(q.get("action")))
            return coupons(q);
        if (host.equals("api.example") && (m = match("/photos/(\\d+)\\.jpg", path)) != null)
            return photo(Integer.parseInt(m.group(1)));
        if (host.matches("(maps|api\\.maps|api|shop|portal)\\.example") && path.equals("/map/api/saveDataFromApp") && post)
            return saveData(q, body, contentType);
        if (host.equals("api.maps.example") && path.equals("/contactUs/api/contactSender") && post)
            return contactSender(q);
        if (host.equals("routes.example") && (m = match("/gid/api/getList/lang/(\\w+)/appId/(\\w+)", path)) != null)
            return routes(m.group(2), m.group(1));
        if (host.equals("mt.routes.example") && post
                && (m = match("/gid/api/saveNewRouter/lang/(\\w+)/appId/(\\w+)", path)) != null)
            return uploadRoute(m.group(2), m.group(1), q.get("json"));
        if (host.equals("delivery.example") && path.equals("/api/json.php"))
            return delivery(q);
        if (host.equals("api.worldweatheronline.com") && path.equals("/free/v2/weather.ashx"))
            return weather(q);
        if (host.matches("(mt\\.maps|backend)\\.example") && path.matches("/appsRelations/api/getList/module/35561/v/1/?"))
            return regions(q.getOrDefault("lang", "en"));
        if (host.equals("geocode-maps.yandex.ru") && path.matches("/1\\.x/?"))
            return yandex(q);
        if (host.equals("dev.virtualearth.net") && path.matches("/REST/v1/Locations/?"))
            return bing(q);
        // ipify answers with the caller's public address; here the reply is the address the
        // connection came from, so a client on loopback gets a loopback address, not its public
        // one.
        if (host.equals("api.ipify.org") && path.equals("/")) {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            return "json".equals(q.get("format")) ? json(200, obj("ip", ip)) : text(200, ip);
        }
        if (host.equals("api.travelpayouts.com")) {
            if (path.equals("/v1/flight_search") && post)
                return flightSearch(new String(body, StandardCharsets.UTF_8), ex);
            if (path.equals("/v1/flight_search_results"))
                return flightResults(q.get("uuid"));
            if ((m = match("/v1/flight_searches/([\\w-]+)/clicks/(\\d+)\\.json", path)) != null)
                return flightClick(m.group(1), m.group(2));
        }
        if (host.equals("api.yelp.com") && path.equals("/v2/search"))
            return yelp(q, ex.getRequestHeaders().getFirst("Authorization"));
        if (host.equals("api.foursquare.com") && path.equals("/v2/venues/search"))
            return foursquare(q);
        return json(404, error("no such resource: " + method + " " + host + path));
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private Object data(String name) {
        try {
            return new JSONParser().parse(Files.readString(home.resolve("data").resolve(name)));
        } catch (IOException | org.json.simple.parser.ParseException e) {
            throw new IllegalStateException("bad data file " + name, e);
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8",
                JSONValue.toJSONString(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JSONObject error(String message) {
        return obj("error", message);
    }

    /** The {status,message,type} answer the app's form posts read. */
    private static Reply status(boolean ok, String message, String type) {
        return json(ok ? 200 : 400, obj("status", ok ? "success" : "error", "message", message, "type", type));
    }

    private static boolean filled(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static double num(Object o) {
        return Double.parseDouble(o.toString());
    }

    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] pair(String s) {
        String[] parts = s.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static String md5(byte[] bytes) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- the app's backend

    /** The app's asset folder for a language, as the app picks it (unknown languages use en). */
    private Path langDir(String lang) {
        Path dir = assets.resolve(lang);
        return lang.matches("[a-z]{2}") && Files.isDirectory(dir) ? dir : assets.resolve("en");
    }

    /** The main JSON the app ships for the language, with the sizes and hash of the files served. */
    private Reply mainJson(String appId, String lang) throws IOException {
        if (!APP_ID.equals(appId))
            return json(404, error("unknown appId " + appId));
        Path file = langDir(lang).resolve("main_json.txt");
        if (!Files.exists(file))
            return json(404, error("no main json for " + lang));
        JSONObject main;
        try {
            main = (JSONObject) new JSONParser().parse(Files.readString(file));
        } catch (org.json.simple.parser.ParseException e) {
            throw new IllegalStateException(file + " is not JSON", e);
        }
        Path db = langDir(lang).resolve("main.sqlite");
        if (Files.exists(db)) {
            byte[] bytes = Files.readAllBytes(db);
            main.put("sqlite_size", bytes.length);
            main.put("sqlite_hash", md5(bytes));
        }
        Object offlineMap = main.get("offlineMap");
        if (offlineMap instanceof JSONObject map) {
            Path zip = assets.resolve(str(map.get("name")).replace(".zip", "-v2.zip"));
            if (Files.exists(zip))
                map.put("fileSize_v2", Files.size(zip));
        }
        return json(200, main);
    }

    /** A file of the app's assets (the POI database, the offline map zip). */
    private Reply appFile(String appId, String name) throws IOException {
        Path file = assets.resolve(name).normalize();
        if (!APP_ID.equals(appId) || !file.startsWith(assets) || !Files.isRegularFile(file))
            return json(404, error("no such file " + name));
        return new Reply(200, "application/octet-stream", Files.readAllBytes(file));
    }

    private long[] rating(String serverId) {
        JSONObject point = (JSONObject) ((JSONObject) data("points.json")).get(serverId);
        if (point == null)
            return null;
        return ratings.computeIfAbsent(serverId,
                id -> new long[]{(long) num(point.get("rating_plus")), (long) num(point.get("rating_minus"))});
    }

    /** A point's gallery (its own pictures and the uploaded photos) and its rating totals. */
    private Reply point(String serverId) {
        long[] rating = rating(serverId);
        if (rating == null)
            return json(404, error("unknown point " + serverId));
        JSONObject point = (JSONObject) ((JSONObject) data("points.json")).get(serverId);
        JSONArray gallery = new JSONArray();
        gallery.addAll((JSONArray) point.get("gallery"));
        for (int photo : photosByPoint.getOrDefault(serverId, List.of()))
            gallery.add(obj("picture_url", "http://api.example/photos/" + photo + ".jpg", "author", "", "pictureLicense", "",
                    "authorLink", "", "picLink", ""));
        return json(200, obj("id", serverId, "rating_plus", rating[0], "rating_minus", rating[1], "gallery", gallery));
    }

    private Reply photo(int n) {
        if (n < 0 || n >= photoFiles.size())
            return json(404, error("no photo " + n));
        return new Reply(200, "image/jpeg", photoFiles.get(n));
    }

    /** Everything posted to saveDataFromApp, told apart by its fields. */
    private Reply saveData(Map<String, String> q, byte[] body, String contentType) {
        if (contentType.startsWith("multipart/form-data"))
            return uploadPhoto(multipart(body, contentType));
        String type = q.getOrDefault("type", "");
        if ("send_offer".equals(q.get("action")))
            return order(q);
        if (type.equals("rating")) {
            long[] rating = rating(q.getOrDefault("server_id", ""));
            String add = q.get("add");
            if (rating == null || !("1".equals(add) || "-1".equals(add)))
                return status(false, "unknown point or vote", type);
            rating[add.equals("1") ? 0 : 1]++;
            return status(true, "rating: +" + rating[0] + " / -" + rating[1], type);
        }
        if (type.equals("review")) {
            if (rating(q.getOrDefault("server_id", "")) == null || !filled(q.get("name")) || !filled(q.get("review")))
                return status(false, "name, review and a known server_id are required", type);
            reviews.add(new HashMap<>(q));
            return status(true, "review " + reviews.size() + " saved", type);
        }
        if (q.containsKey("factName")) {
            try {
                num(q.get("latitude"));
                num(q.get("longitude"));
            } catch (RuntimeException e) {
                return status(false, "latitude and longitude are required", "object");
            }
            if (!filled(q.get("factName")))
                return status(false, "factName is required", "object");
            newObjects.add(new HashMap<>(q));
            return status(true, "object " + newObjects.size() + " saved", "object");
        }
        return status(false, "unknown request", type);
    }

    /** Splits a multipart/form-data body into its fields (values as ISO-8859-1 strings, i.e. raw bytes). */
    private static Map<String, String> multipart(byte[] body, String contentType) {
        Map<String, String> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find())
            return parts;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String value = part.substring(split + 4);
                parts.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return parts;
    }

    private Reply uploadPhoto(Map<String, String> parts) {
        String serverId = parts.getOrDefault("server_id", "");
        String image = parts.get("image");
        if (!"photo".equals(parts.get("type")) || rating(serverId) == null || image == null || image.isEmpty())
            return status(false, "type=photo, a known server_id and an image are required", "photo");
        photoFiles.add(image.getBytes(StandardCharsets.ISO_8859_1));
        photosByPoint.computeIfAbsent(serverId, id -> new ArrayList<>()).add(photoFiles.size() - 1);
        return status(true, "photo " + (photoFiles.size() - 1) + " saved", "photo");
    }

    private JSONArray appList(String file, String appId) {
        return (JSONArray) ((JSONObject) data(file)).get(appId);
    }

    private JSONObject productById(String id) {
        for (Object p : appList("products.json", APP_ID))
            if (((JSONObject) p).get("id").equals(id))
                return (JSONObject) p;
        return null;
    }

    /** An order; every product must exist; the total is price x amount plus the delivery price. */
    private Reply order(Map<String, String> q) {
        String type = "send_offer";
        for (String field : new String[]{"index", "city", "street", "house", "flat", "name", "telephone", "email"})
            if (!filled(q.get(field)))
                return status(false, field + " is required", type);
        if (!APP_ID.equals(q.get("app_id")))
            return status(false, "unknown app_id", type);
        double total = 0;
        int items = 0;
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!e.getKey().matches("\\d+"))
                continue;
            JSONObject product = productById(e.getKey());
            if (product == null || !e.getValue().matches("[1-9]\\d*"))
                return status(false, "bad product " + e.getKey(), type);
            total += num(product.get("price")) * Integer.parseInt(e.getValue());
            items++;
        }
        if (items == 0)
            return status(false, "the order is empty", type);
        if (q.containsKey("delivery_type")) {
            JSONObject delivery = null;
            for (Object d : appList("delivery.json", APP_ID))
                if (((JSONObject) d).get("type").equals(q.get("delivery_type")))
                    delivery = (JSONObject) d;
            if (delivery == null)
                return status(false, "unknown delivery_type", type);
            total += num(delivery.get("price"));
        }
        orders.add(new HashMap<>(q));
        return status(true, "order " + orders.size() + " accepted, total " + Math.round(total) + " rub", type);
    }

    /** "Add your company" requests. */
    private Reply contactSender(Map<String, String> q) {
        if (!filled(q.get("name")) || !q.getOrDefault("email", "").contains("@") || !APP_ID.equals(q.get("app_id")))
            return status(false, "name, email and app_id are required", "contact");
        companies.add(new HashMap<>(q));
        return status(true, "request " + companies.size() + " received", "contact");
    }

    /** The guide's routes for the language plus the routes uploaded for it. */
    private Reply routes(String appId, String lang) {
        JSONObject byLang = (JSONObject) ((JSONObject) data("routes.json")).get(appId);
        if (byLang == null)
            return json(404, error("unknown appId " + appId));
        JSONArray list = new JSONArray();
        if (byLang.get(lang) != null)
            list.addAll((JSONArray) byLang.get(lang));
        list.addAll(uploadedRoutes.getOrDefault(appId + "/" + lang, List.of()));
        return json(200, list);
    }

    /** An uploaded route {title, description, points:[[server_id...] per day]}. */
    private Reply uploadRoute(String appId, String lang, String json) {
        Object route;
        try {
            route = new JSONParser().parse(str(json));
        } catch (org.json.simple.parser.ParseException e) {
            return status(false, "json is not JSON", "route");
        }
        if (!APP_ID.equals(appId) || !(route instanceof JSONObject r) || !filled(str(r.get("title")))
                || !(r.get("points") instanceof JSONArray days) || days.isEmpty())
            return status(false, "title and points are required", "route");
        for (Object day : days)
            if (!(day instanceof JSONArray points) || points.isEmpty())
                return status(false, "every day needs points", "route");
        uploadedRoutes.computeIfAbsent(appId + "/" + lang, k -> new ArrayList<>())
                .add(obj("title", r.get("title"), "description", str(r.get("description")), "points", days));
        return status(true, "route saved", "route");
    }

    /** Coupons for the user status asked (all, tourist, resident) valid in the dates asked (default today). */
    private Reply coupons(Map<String, String> q) {
        JSONArray all = appList("coupons.json", q.getOrDefault("appId", ""));
        if (all == null)
            return json(404, error("unknown appId"));
        LocalDate from, to;
        try {
            from = filled(q.get("startDate")) ? LocalDate.parse(q.get("startDate")) : LocalDate.now();
            to = filled(q.get("endDate")) ? LocalDate.parse(q.get("endDate")) : from;
        } catch (RuntimeException e) {
            return json(400, error("dates must be yyyy-MM-dd"));
        }
        String userStatus = q.getOrDefault("userStatus", "all");
        JSONArray list = new JSONArray();
        for (Object o : all) {
            JSONObject c = (JSONObject) o;
            String audience = str(c.get("audience"));
            boolean forUser = userStatus.equals("all") || audience.equals("all") || audience.equals(userStatus);
            boolean inDates = !LocalDate.parse(str(c.get("valid_from"))).isAfter(to)
                    && (!filled(str(c.get("valid_to"))) || !LocalDate.parse(str(c.get("valid_to"))).isBefore(from));
            if (forUser && inDates) {
                JSONObject coupon = new JSONObject();
                coupon.putAll(c);
                coupon.remove("audience");
                coupon.remove("valid_from");
                coupon.remove("valid_to");
                list.add(coupon);
            }
        }
        return json(200, list);
    }

    private String productUrl(String appId, String id) {
        return "http://api.portal.example/shop/" + appId + "/product/" + id;
    }

    /** The product list. */
    private Reply products(String appId) {
        JSONArray all = appList("products.json", appId);
        if (all == null)
            return json(404, error("unknown appId " + appId));
        JSONArray items = new JSONArray();
        for (Object o : all) {
            JSONObject p = (JSONObject) o;
            items.add(obj("title", p.get("title"), "price", p.get("price"), "special_price", p.get("special_price"),
                    "pic_url", "http://api.portal.example/images/product_" + p.get("id") + ".png",
                    "item_url", productUrl(appId, str(p.get("id")))));
        }
        return json(200, obj("items", items));
    }

    /** A product page. */
    private Reply product(String appId, String id) {
        JSONObject p = APP_ID.equals(appId) ? productById(id) : null;
        if (p == null)
            return json(404, error("unknown product " + id));
        JSONArray parameters = new JSONArray();
        for (Object parameter : (JSONArray) p.get("parameters"))
            parameters.add(obj("title", parameter));
        JSONArray buttons = new JSONArray();
        String[][] kinds = {{"Description", "product_description"}, {"Details", "product_info"},
                {"Call", "make_call"}, {"To basket", "busket"}};
        for (String[] kind : kinds)
            buttons.add(obj("name", kind[0], "icon", "http://api.portal.example/images/button_" + kind[1] + ".png",
                    "type", kind[1]));
        JSONObject page = obj("product_id", id, "product_name", p.get("title"), "product_price", p.get("price"),
                "product_pic", "http://api.portal.example/images/product_" + id + ".png", "product_buttons", buttons,
                "product_parameters", parameters, "product_text", p.get("text"));
        if (filled(str(p.get("special_price"))))
            page.put("product_special_price", p.get("special_price"));
        return json(200, page);
    }

    /** Static text pages (main menu type "static"). */
    private Reply page(String appId, String name) {
        JSONObject pages = (JSONObject) ((JSONObject) data("pages.json")).get(appId);
        Object page = pages == null ? null : pages.get(name);
        return page == null ? json(404, error("no page " + name)) : json(200, page);
    }

    /** Delivery types. */
    private Reply delivery(Map<String, String> q) {
        JSONArray all = appList("delivery.json", q.getOrDefault("app_id", ""));
        if (all == null || !"get_delivery_condition".equals(q.get("option")))
            return json(404, error("unknown app_id or option"));
        JSONArray types = new JSONArray();
        for (Object o : all) {
            JSONObject d = (JSONObject) o;
            types.add(obj("name", d.get("name"), "type", d.get("type"), "description", d.get("description")));
        }
        return json(200, obj("delivery_types", types));
    }

    /** The region guides, named in the language asked, each with its app's package (BindActivity's list). */
    private Reply regions(String lang) {
        JSONArray list = new JSONArray();
        for (Object o : (JSONArray) data("regions.json")) {
            JSONObject region = new JSONObject();
            region.putAll((JSONObject) o);
            JSONObject names = (JSONObject) region.get("name");
            region.put("name", names.get(names.containsKey(lang) ? lang : "en"));
            region.put("package", "com.beldario.appid" + region.get("id"));
            list.add(region);
        }
        return json(200, list);
    }

    /** A small picture drawn from its name (banners, icons, gallery pictures). */
    private Reply picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = name.hashCode();
        g.setColor(new Color(hash & 0xffffff));
        g.fillRect(0, 0, 96, 96);
        g.setColor(new Color(~hash & 0xffffff));
        g.fillOval(24, 24, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- outside APIs

    /** A forecast computed from the place and the date: yearly mean and swing grow with the latitude. */
    private Reply weather(Map<String, String> q) {
        // World Weather Online rejects unknown keys and returns observed and forecast data with
        // many more fields; here any non-empty key passes and only dates and temperatures come
        // back, computed from the place and the day of year.
        if (!filled(q.get("key")))
            return json(403, obj("data", obj("error", List.of(obj("msg", "API key is required")))));
        double lat, lng;
        try {
            double[] p = pair(q.getOrDefault("q", ""));
            lat = p[0];
            lng = p[1];
        } catch (RuntimeException e) {
            return json(400, obj("data", obj("error", List.of(obj("msg", "q must be latitude,longitude")))));
        }
        int days = Math.max(1, Math.min(14, Integer.parseInt(q.getOrDefault("num_of_days", "5"))));
        LocalDate today = LocalDate.now();
        JSONArray weather = new JSONArray();
        double current = 0;
        for (int i = 0; i < days; i++) {
            LocalDate day = today.plusDays(i);
            double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 20) / 365.25);
            // No forecast lies behind this: at latitude 0 the mean is 30 plus a wobble of up to 3
            // either way from the longitude, and each degree from the equator lowers it by 0.4 and
            // adds up to 0.22 of seasonal swing. For example, at latitude 50 on day 20 (season 1)
            // the mean is 30 - 20 - 11 = -1 before the wobble.
            double mean = 30 - 0.4 * Math.abs(lat) - (lat >= 0 ? 1 : -1) * 0.22 * Math.abs(lat) * season
                    + 3 * Math.sin(lng + i);
            if (i == 0)
                current = mean;
            long max = Math.round(mean + 4), min = Math.round(mean - 4);
            weather.add(obj("date", day.toString(), "maxtempC", String.valueOf(max), "maxtempF", String.valueOf(f(max)),
                    "mintempC", String.valueOf(min), "mintempF", String.valueOf(f(min))));
        }
        JSONObject condition = obj("temp_C", String.valueOf(Math.round(current)),
                "temp_F", String.valueOf(f(Math.round(current))));
        return json(200, obj("data", obj("request", List.of(obj("type", "LatLon", "query", "Lat " + lat + " and Lon " + lng)),
                "current_condition", List.of(condition), "weather", weather)));
    }

    private static long f(long celsius) {
        return Math.round(celsius * 9 / 5.0 + 32);
    }

    /** Addresses containing the most words of the query, nearest to (lat,lon) first. */
    private List<JSONObject> geocode(String query, double lat, double lon, int limit) {
        List<String> words = new ArrayList<>();
        for (String w : query.toLowerCase(Locale.ROOT).split("[\\s,]+"))
            if (w.length() > 1)
                words.add(w);
        List<JSONObject> found = new ArrayList<>();
        Map<JSONObject, double[]> rank = new HashMap<>();
        for (Object o : (JSONArray) data("addresses.json")) {
            JSONObject a = (JSONObject) o;
            String text = str(a.get("text")).toLowerCase(Locale.ROOT);
            int score = 0;
            for (String w : words)
                if (text.contains(w))
                    score++;
            if (score > 0) {
                found.add(a);
                rank.put(a, new double[]{-score, distanceMeters(lat, lon, num(a.get("lat")), num(a.get("lon")))});
            }
        }
        found.sort(Comparator.<JSONObject>comparingDouble(a -> rank.get(a)[0]).thenComparingDouble(a -> rank.get(a)[1]));
        return found.subList(0, Math.min(limit, found.size()));
    }

    /** Yandex geocoder (ll is "lon,lat"). */
    private Reply yandex(Map<String, String> q) {
        if (!filled(q.get("geocode")))
            return json(400, obj("statusCode", 400, "error", "Bad Request", "message", "geocode is required"));
        double[] ll = q.containsKey("ll") ? pair(q.get("ll")) : new double[]{0, 0};
        // The reply is always JSON and every hit is reported with kind house, whereas the Yandex
        // geocoder gives each object its own kind.
        List<JSONObject> found = geocode(q.get("geocode"), ll[1], ll[0], Integer.parseInt(q.getOrDefault("results", "10")));
        JSONArray members = new JSONArray();
        for (JSONObject a : found)
            members.add(obj("GeoObject", obj(
                    "metaDataProperty", obj("GeocoderMetaData", obj("kind", "house", "text", a.get("text"))),
                    "name", a.get("text"),
                    "Point", obj("pos", num(a.get("lon")) + " " + num(a.get("lat"))))));
        JSONObject meta = obj("GeocoderResponseMetaData", obj("request", q.get("geocode"),
                "found", String.valueOf(found.size()), "results", q.getOrDefault("results", "10")));
        return json(200, obj("response", obj("GeoObjectCollection", obj("metaDataProperty", meta, "featureMember", members))));
    }

    /** Bing Locations (userLocation is "lat,lon"). */
    private Reply bing(Map<String, String> q) {
        // Bing Maps rejects a key it does not know; here any non-empty key passes.
        if (!filled(q.get("key")))
            return json(401, obj("statusCode", 401, "statusDescription", "Unauthorized", "resourceSets", new JSONArray()));
        if (!filled(q.get("query")))
            return json(400, obj("statusCode", 400, "statusDescription", "Bad Request", "resourceSets", new JSONArray()));
        double[] at = q.containsKey("userLocation") ? pair(q.get("userLocation")) : new double[]{0, 0};
        List<JSONObject> found = geocode(q.get("query"), at[0], at[1], Integer.parseInt(q.getOrDefault("maxResults", "5")));
        JSONArray resources = new JSONArray();
        for (JSONObject a : found)
            resources.add(obj("name", a.get("text"),
                    "point", obj("type", "Point", "coordinates", List.of(num(a.get("lat")), num(a.get("lon"))))));
        return json(200, obj("statusCode", 200, "statusDescription", "OK",
                "resourceSets", List.of(obj("estimatedTotal", found.size(), "resources", resources))));
    }

    /** Values in sorted key order, nested objects and arrays expanded in place (the signature's order). */
    private static void signedValues(Object value, List<String> out) {
        if (value instanceof Map<?, ?> map) {
            for (Object v : new TreeMap<>((Map<String, Object>) map).values())
                signedValues(v, out);
        } else if (value instanceof List<?> list) {
            for (Object v : list)
                signedValues(v, out);
        } else {
            out.add(str(value));
        }
    }

    /** A signed flight search over the timetable; the proposals are kept for the polls under a new search id. */
    private Reply flightSearch(String body, HttpExchange ex) throws IOException {
        JSONObject request;
        try {
            request = (JSONObject) new JSONParser().parse(body);
        } catch (org.json.simple.parser.ParseException | ClassCastException e) {
            return json(400, error("body must be a JSON object"));
        }
        Object signature = request.remove("signature");
        List<String> values = new ArrayList<>();
        signedValues(request, values);
        if (!md5((FLIGHTS_TOKEN + ":" + String.join(":", values)).getBytes(StandardCharsets.UTF_8)).equals(signature))
            return json(401, error("Wrong signature"));
        JSONObject passengers = (JSONObject) request.get("passengers");
        JSONArray segments = (JSONArray) request.get("segments");
        if (passengers == null || segments == null || segments.isEmpty())
            return json(400, error("passengers and segments are required"));
        int adults = Integer.parseInt(str(passengers.get("adults"))), children = Integer.parseInt(str(passengers.get("children"))),
                infants = Integer.parseInt(str(passengers.get("infants")));
        if (adults < 1)
            return json(400, error("at least one adult"));
        // Fares come from the timetable file and each gate's price factor rather than from live
        // offers. For example, two adults, one child and one infant in class C multiply the summed
        // fares by (2 + 0.75 + 0.1) × 2.5 = 7.125 before the gate's factor.
        double factor = (adults + 0.75 * children + 0.1 * infants) * ("C".equals(request.get("trip_class")) ? 2.5 : 1);

        JSONObject timetable = (JSONObject) data("flights.json");
        // every combination of one timetable flight per segment, each with its date
        List<List<Object[]>> itineraries = new ArrayList<>();
        itineraries.add(new ArrayList<>());
        for (Object s : segments) {
            JSONObject segment = (JSONObject) s;
            LocalDate date = LocalDate.parse(str(segment.get("date")));
            List<List<Object[]>> next = new ArrayList<>();
            for (Object f : (JSONArray) timetable.get("flights")) {
                JSONObject flight = (JSONObject) f;
                if (flight.get("origin").equals(segment.get("origin")) && flight.get("destination").equals(segment.get("destination"))
                        && ((JSONArray) flight.get("days")).contains((long) date.getDayOfWeek().getValue())) {
                    for (List<Object[]> it : itineraries) {
                        List<Object[]> longer = new ArrayList<>(it);
                        longer.add(new Object[]{flight, date});
                        next.add(longer);
                    }
                }
            }
            itineraries = next;
        }
        String searchId = UUID.randomUUID().toString();
        Search search = new Search();
        for (Object g : (JSONArray) timetable.get("gates")) {
            JSONObject gate = (JSONObject) g;
            String gateId = str(gate.get("id"));
            JSONArray proposals = new JSONArray();
            for (List<Object[]> it : itineraries) {
                double price = 0;
                List<String> numbers = new ArrayList<>();
                JSONArray segmentList = new JSONArray();
                for (Object[] leg : it) {
                    JSONObject flight = (JSONObject) leg[0];
                    price += num(flight.get("price"));
                    numbers.add(str(flight.get("carrier")) + flight.get("number"));
                    segmentList.add(obj("flight", List.of(flightOn(flight, (LocalDate) leg[1]))));
                }
                String clickId = String.valueOf(search.clicks.size() + 1);
                search.clicks.put(clickId, gate.get("booking") + "?search=" + searchId + "&flights="
                        + String.join(",", numbers) + "&date=" + it.get(0)[1] + "&adults=" + adults
                        + "&children=" + children + "&infants=" + infants);
                long total = Math.round(price * factor * num(gate.get("price_factor")));
                proposals.add(obj("terms", obj(gateId, obj("price", total, "currency", "rub", "url", Integer.parseInt(clickId))),
                        "segment", segmentList));
            }
            if (!proposals.isEmpty())
                search.chunks.add(obj("search_id", searchId, "meta", obj("gates", List.of(obj("id", gate.get("id"),
                        "good_count", proposals.size()))), "proposals", proposals));
        }
        searches.put(searchId, search);
        return json(200, obj("search_id", searchId, "locale", request.get("locale"), "segments", segments));
    }

    /** One timetable flight on a date, in the result's shape. */
    private static JSONObject flightOn(JSONObject flight, LocalDate date) {
        LocalDateTime departure = LocalDateTime.of(date, LocalTime.parse(str(flight.get("departure_time"))));
        LocalDateTime arrival = departure.plusMinutes((long) num(flight.get("duration")));
        return obj("number", flight.get("number"), "operating_carrier", flight.get("carrier"),
                "departure", flight.get("origin"), "arrival", flight.get("destination"),
                "departure_date", date.toString(), "departure_time", flight.get("departure_time"),
                "arrival_date", arrival.toLocalDate().toString(), "arrival_time", arrival.toLocalTime().toString(),
                "duration", flight.get("duration"));
    }

    /** The next gate's proposals on each poll; once all are out, only the closing {search_id}. */
    private Reply flightResults(String uuid) {
        Search search = searches.get(str(uuid));
        JSONArray reply = new JSONArray();
        if (search != null)
            reply.add(search.delivered < search.chunks.size() ? search.chunks.get(search.delivered++) : obj("search_id", uuid));
        return json(200, reply);
    }

    /** The booking url behind a proposal's click id. */
    private Reply flightClick(String searchId, String clickId) {
        Search search = searches.get(searchId);
        String url = search == null ? null : search.clicks.get(clickId);
        return url == null ? json(404, error("unknown click")) : json(200, obj("url", url, "method", "GET", "params", new JSONObject()));
    }

    /** Venues within radius meters of (lat,lng) having one of the categories (any if none asked), nearest first. */
    private List<JSONObject> venues(double lat, double lng, double radius, String categoryKey, String categories, int limit) {
        List<JSONObject> found = new ArrayList<>();
        for (Object o : (JSONArray) data("venues.json")) {
            JSONObject v = (JSONObject) o;
            double d = distanceMeters(lat, lng, num(v.get("lat")), num(v.get("lng")));
            boolean inCategory = !filled(categories);
            for (String c : str(categories).split(","))
                inCategory |= ((JSONArray) v.get(categoryKey)).contains(c.trim());
            if (d <= radius && inCategory) {
                v.put("distance", Math.round(d));
                found.add(v);
            }
        }
        found.sort(Comparator.comparingDouble(v -> num(v.get("distance"))));
        return found.subList(0, Math.min(limit, found.size()));
    }

    /** Yelp v2 search; the request must carry OAuth 1 credentials. */
    private Reply yelp(Map<String, String> q, String authorization) {
        // Yelp checks the OAuth 1 signature against the consumer and token secrets; here it is
        // enough that the three parameter names appear anywhere in the Authorization header or
        // among the query keys, so any values pass.
        String oauth = str(authorization) + " " + q.keySet();
        for (String param : new String[]{"oauth_consumer_key", "oauth_token", "oauth_signature"})
            if (!oauth.contains(param))
                return json(400, obj("error", obj("id", "MISSING_PARAMETER", "text", "One or more parameters are missing in request",
                        "field", param)));
        double[] ll;
        try {
            ll = pair(q.getOrDefault("ll", ""));
        } catch (RuntimeException e) {
            return json(400, obj("error", obj("id", "INVALID_PARAMETER", "field", "ll")));
        }
        int limit = Math.min(20, Integer.parseInt(q.getOrDefault("limit", "20")));
        double radius = Math.min(40000, Double.parseDouble(q.getOrDefault("radius_filter", "40000")));
        JSONArray businesses = new JSONArray();
        for (JSONObject v : venues(ll[0], ll[1], radius, "yelp", q.get("category_filter"), limit)) {
            double stars = num(v.get("rating"));
            // Every business is given country code BG whatever its place, unlike Yelp, which
            // reports each business's own country.
            businesses.add(obj("id", v.get("id"), "name", v.get("name"), "image_url", v.get("image_url"),
                    "phone", str(v.get("phone")).replaceAll("[^\\d+]", ""), "display_phone", v.get("phone"),
                    "rating", stars, "review_count", v.get("review_count"), "distance", v.get("distance"),
                    "rating_img_url_large", "http://api.portal.example/images/stars_" + String.valueOf(stars).replace('.', '_') + ".png",
                    "location", obj("address", List.of(v.get("address")), "city", v.get("city"), "country_code", "BG",
                            "display_address", List.of(v.get("address"), v.get("city")),
                            "coordinate", obj("latitude", v.get("lat"), "longitude", v.get("lng")))));
        }
        return json(200, obj("total", businesses.size(), "businesses", businesses,
                "region", obj("center", obj("latitude", ll[0], "longitude", ll[1]))));
    }

    /** Foursquare venues/search; client_id, client_secret and v are required. */
    private Reply foursquare(Map<String, String> q) {
        // Foursquare checks the client id and secret it issued; here any non-empty values pass.
        if (!filled(q.get("client_id")) || !filled(q.get("client_secret")) || !filled(q.get("v")))
            return json(400, obj("meta", obj("code", 400, "errorType", "invalid_auth", "errorDetail", "Missing access credentials.")));
        double[] ll;
        try {
            ll = pair(q.getOrDefault("ll", ""));
        } catch (RuntimeException e) {
            return json(400, obj("meta", obj("code", 400, "errorType", "param_error", "errorDetail", "Must provide parameter ll")));
        }
        int limit = Math.min(50, Integer.parseInt(q.getOrDefault("limit", "30")));
        double radius = Math.min(100000, Double.parseDouble(q.getOrDefault("radius", "10000")));
        JSONArray list = new JSONArray();
        for (JSONObject v : venues(ll[0], ll[1], radius, "foursquare", q.get("categoryId"), limit)) {
            JSONObject contact = new JSONObject();
            if (filled(str(v.get("phone"))))
                contact.putAll(obj("phone", str(v.get("phone")).replaceAll("[^\\d+]", ""), "formattedPhone", v.get("phone")));
            JSONArray categories = new JSONArray();
            for (Object c : (JSONArray) v.get("foursquare"))
                categories.add(obj("id", c, "primary", categories.isEmpty()));
            JSONObject venue = obj("id", v.get("id"), "name", v.get("name"), "contact", contact, "categories", categories,
                    "location", obj("address", v.get("address"), "lat", v.get("lat"), "lng", v.get("lng"),
                            "distance", v.get("distance"), "city", v.get("city"), "country", v.get("country")));
            if (filled(str(v.get("url"))))
                venue.put("url", v.get("url"));
            list.add(venue);
        }
        return json(200, obj("meta", obj("code", 200), "response", obj("venues", list)));
    }
}
