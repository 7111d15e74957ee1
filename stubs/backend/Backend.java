/*
 * Stand-in for the app's backend and for the outside hosts it calls, on this machine: an HTTPS
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver) with a self-signed certificate that the
 * JDK's keytool makes at start (nothing is kept on disk). It answers
 *   POST /API/<ctrl>/<name>.do          the backend's endpoints (Api) on entities kept in memory
 *                                       (Store), loaded from the JSON seed file the run names;
 *   POST /3/image, /3/upload.json       the image host: stores the posted image and answers
 *                                       data.link (a short link: /<7-character id>.<jpg|png>)
 *                                       and data.deletehash;
 *   PUT  /v3/images/<name>              the avatar upload host;
 *   GET  /<id>.<ext>, /v3/images/<name> the stored images;
 *   GET  /v1/air-quality                the air-quality service: the US AQI of the seed's station
 *                                       ("airQuality") nearest to the asked place;
 *   GET  /garmin/auth                   the page the Garmin link opens: records the authorisation and links the account.
 *   GET  /usbeacon?func=...             the beacon management server (USBeacon library): manager login,
 *                                       data query, and /usbeacon/list.zip, the zipped beacon list XML.
 * The app reaches it through the settings its fixed addresses read (SETTINGS); use() sets them and
 * makes this JVM, and only it, trust the certificate. main() starts it alone for a person to use.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Backend {

    /** The settings the app's fixed outside addresses read, and the path each has on the stand-in. */
    public static final Map<String, String> SETTINGS = Map.of(
            "walkii.api", "/API",
            "walkii.imgur", "",
            "walkii.imgur.backup", "",
            "walkii.upload", "",
            "walkii.airquality", "",
            "walkii.usbeacon", "/usbeacon");

    private final Store store;
    private final Api api;
    private final HttpsServer server;
    private final ExecutorService threads;
    private final SSLContext trust;
    private final java.security.cert.Certificate certificate;
    private final String url;
    private final Map<String, byte[]> images = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private Backend(Path seed, int port, PrintStream out) throws Exception {
        char[] pass = new char[16];
        for (int i = 0; i < pass.length; i++) pass[i] = (char) ('a' + random.nextInt(26));
        KeyStore keys = certificate(pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        certificate = keys.getCertificate("backend");
        trusted.setCertificateEntry("backend", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        trust = SSLContext.getInstance("TLS");
        trust.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        url = "https://127.0.0.1:" + server.getAddress().getPort();
        store = new Store(JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject());
        api = new Api(store, url, out);
        server.createContext("/", this::handle);
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(threads);
        server.start();
    }

    /** Starts the stand-in with the entities of the seed file; port 0 takes a free one. Codes and pushes go to out. */
    public static Backend start(Path seed, int port, PrintStream out) throws Exception {
        return new Backend(seed, port, out);
    }

    /** Its address, e.g. https://127.0.0.1:43211. */
    public String url() {
        return url;
    }

    /** Points the app in this JVM at the stand-in (the SETTINGS) and makes HTTPS here trust it. */
    public void use() {
        SETTINGS.forEach((setting, path) -> System.setProperty(setting, url + path));
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
    }

    /** A copy of the entities of one kind as they stand now. */
    public List<JsonObject> entities(String kind) {
        synchronized (api) {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject o : store.all(kind)) copy.add(o.deepCopy());
            return copy;
        }
    }

    /** Stops it, and takes back the settings use() gave that point at it. */
    public void stop() {
        SETTINGS.forEach((setting, path) -> {
            if ((url + path).equals(System.getProperty(setting))) System.clearProperty(setting);
        });
        server.stop(0);
        threads.shutdownNow();
    }

    /** A key pair and self-signed certificate for 127.0.0.1, made by the JDK's keytool in a directory removed at once. */
    private static KeyStore certificate(char[] pass) throws Exception {
        Path dir = Files.createTempDirectory("backend");
        Path file = dir.resolve("tls.p12");
        try {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String said = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + said);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, pass);
            }
            return ks;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            byte[] body = x.getRequestBody().readAllBytes();
            if (method.equals("POST") && path.startsWith("/API/") && api.knows(path.substring(4))) {
                String answer;
                synchronized (api) {
                    answer = api.answer(path.substring(4), new String(body, StandardCharsets.UTF_8));
                }
                send(x, 200, "application/json;charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && (path.equals("/3/image") || path.equals("/3/upload.json"))) {
                upload(x, body);
            } else if (method.equals("PUT") && path.startsWith("/v3/images/") && body.length > 0) {
                synchronized (images) {
                    images.put(path, body);
                }
                send(x, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && (path.matches("/\\w{7}\\.\\w+") || path.startsWith("/v3/images/"))) {
                byte[] image;
                synchronized (images) {
                    image = images.get(path);
                }
                if (image == null) send(x, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                else send(x, 200, jpeg(image) ? "image/jpeg" : "image/png", image);
            } else if (method.equals("GET") && path.equals("/v1/air-quality")) {
                airQuality(x);
            } else if (method.equals("GET") && path.equals("/garmin/auth")) {
                garmin(x);
            } else if (method.equals("GET") && path.equals("/usbeacon")) {
                usbeacon(x);
            } else if (method.equals("GET") && path.equals("/usbeacon/list.zip")) {
                usbeaconList(x);
            } else {
                send(x, 404, "application/json", ("{\"error\":\"no such endpoint: " + method + " " + path + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(x, 500, "application/json", ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void upload(HttpExchange x, byte[] body) throws IOException {
        JsonElement image = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("image");
        byte[] bytes;
        try {
            bytes = image == null ? new byte[0] : Base64.getMimeDecoder().decode(image.getAsString());
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            send(x, 400, "application/json", "{\"success\":false,\"status\":400}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String hash = String.format("%07x", random.nextInt(0x10000000));
        String file = "/" + hash + (jpeg(bytes) ? ".jpg" : ".png");
        synchronized (images) {
            images.put(file, bytes);
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", hash);
        data.addProperty("link", url + file);
        data.addProperty("deletehash", hash);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.addProperty("success", true);
        reply.addProperty("status", 200);
        send(x, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the image is a JPEG (FF D8); the image host stores the app's others as PNG. */
    private static boolean jpeg(byte[] image) {
        return image.length > 2 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8;
    }

    private void airQuality(HttpExchange x) throws IOException {
        Map<String, String> q = query(x);
        double lat = Double.parseDouble(q.getOrDefault("latitude", "0"));
        double lng = Double.parseDouble(q.getOrDefault("longitude", "0"));
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonObject station : entities("airQuality")) {
            double dLat = Store.number(station.get("latitude")) - lat, dLng = Store.number(station.get("longitude")) - lng;
            if (dLat * dLat + dLng * dLng < best) {
                best = dLat * dLat + dLng * dLng;
                nearest = station;
            }
        }
        JsonObject current = new JsonObject();
        current.add("us_aqi", nearest == null ? null : nearest.get("us_aqi"));
        JsonObject reply = new JsonObject();
        reply.addProperty("latitude", lat);
        reply.addProperty("longitude", lng);
        reply.add("current", current);
        send(x, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void garmin(HttpExchange x) throws IOException {
        String account = query(x).getOrDefault("accountSerialNo", "");
        synchronized (api) {
            JsonObject auth = new JsonObject();
            auth.addProperty("accountSerialNo", account);
            auth.addProperty("times", Api.now());
            store.all("garminAuth").add(auth);
            // the account's Garmin Connect link, as the app then reads it
            JsonObject link = new JsonObject(), id = new JsonObject();
            id.add("accountSerialNo", account.matches("\\d+") ? new JsonPrimitive(Long.parseLong(account)) : new JsonPrimitive(account));
            id.addProperty("times", Api.now());
            link.add("id", id);
            link.add("accountSerialNo", id.get("accountSerialNo"));
            link.addProperty("authorized", true);
            store.all("garminConnect").add(link);
        }
        send(x, 200, "text/html;charset=UTF-8",
                ("<html><body>Garmin Connect is linked to account " + account + ".</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The beacon management server: managerLogin (login_type normal: account + password, facebook:
     * account = the manager's facebookId) answers the manager's dataquery_uuid; getDataquery answers
     * the list's zip_path when "usbeaconDevice" rows exist for that uuid. Replies are the XML the
     * library parses, rooted at <ZenlaVan>.
     */
    private void usbeacon(HttpExchange x) throws IOException {
        Map<String, String> q = query(x);
        String func = q.getOrDefault("func", ""), uuid = q.getOrDefault("dataquery_uuid", "");
        StringBuilder xml = new StringBuilder("<ZenlaVan>");
        JsonObject manager = null;
        for (JsonObject m : entities("usbeaconManager")) {
            boolean fb = "facebook".equals(q.get("login_type"));
            String account = Store.text(Store.field(m, fb ? "facebookId" : "account"));
            if (func.equals("managerLogin") && !account.isEmpty() && account.equals(q.get("account"))
                    && (fb || Store.text(Store.field(m, "password")).equals(q.get("password")))) manager = m;
        }
        if (manager != null) {
            xml.append("<status>success</status><account_uuid>").append(Store.text(manager.get("account_uuid")))
                    .append("</account_uuid><dataquery_uuid>").append(Store.text(manager.get("dataquery_uuid"))).append("</dataquery_uuid>");
        } else if (func.equals("getDataquery") && !devices(uuid).isEmpty()) {
            xml.append("<status>success</status><zip_path>").append(url).append("/usbeacon/list.zip?dataquery_uuid=")
                    .append(URLEncoder.encode(uuid, StandardCharsets.UTF_8)).append("</zip_path>");
        } else {
            xml.append("<status>failed</status>");
        }
        send(x, 200, "text/xml;charset=UTF-8", xml.append("</ZenlaVan>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The zip of myxml.xml: <count> and one <device> per "usbeaconDevice" row of the query, its fields as elements. */
    private void usbeaconList(HttpExchange x) throws IOException {
        List<JsonObject> rows = devices(query(x).getOrDefault("dataquery_uuid", ""));
        StringBuilder xml = new StringBuilder("<ZenlaVan><count>").append(rows.size()).append("</count>");
        for (JsonObject row : rows) {
            row.remove("dataquery_uuid");
            xml.append(element("device", row));
        }
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("myxml.xml"));
            out.write(xml.append("</ZenlaVan>").toString().getBytes(StandardCharsets.UTF_8));
        }
        send(x, 200, "application/zip", zip.toByteArray());
    }

    private List<JsonObject> devices(String uuid) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject d : entities("usbeaconDevice")) if (Store.text(d.get("dataquery_uuid")).equalsIgnoreCase(uuid)) rows.add(d);
        return rows;
    }

    private static String element(String name, JsonElement value) {
        StringBuilder xml = new StringBuilder("<").append(name).append(">");
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) xml.append(element(e.getKey(), e.getValue()));
        } else if (!value.isJsonNull()) {
            xml.append(value.getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        return xml.append("</").append(name).append(">").toString();
    }

    private static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Starts the stand-in on its own: java ... backend.Backend [seed.json] [port]. It prints its
     * address and the settings that point the app at it, then the codes and pushes it "sends".
     */
    public static void main(String[] args) throws Exception {
        Path seed = Paths.get(args.length > 0 ? args[0] : "stubs/backend/seed.json");
        Backend b = start(seed, args.length > 1 ? Integer.parseInt(args[1]) : 0, System.out);
        System.out.println("[backend] serving " + seed + " at " + b.url());
        SETTINGS.forEach((setting, path) -> System.out.println("[backend]   -D" + setting + "=" + b.url() + path));
        System.out.println("[backend] its certificate, for clients that trust it (curl --cacert):");
        System.out.println("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(b.certificate.getEncoded())
                + "\n-----END CERTIFICATE-----");
        Thread.currentThread().join();
    }
}
