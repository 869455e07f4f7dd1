/*
 * Stand-in for the app's server (app.example, upload.example, api.example): a small working
 * replacement that keeps its own state in memory. It answers the JSON API
 * (index.php?m=api&c=v1, see Api), takes file uploads (index.php?m=api&c=upload), serves
 * the uploaded files back (/files/<name>) and the release package (/release/<file>).
 * It listens on 127.0.0.1 port 443 (HTTPS) and port 80 (plain HTTP) with the same handlers.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppServer {

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"|filename=([^;\\s]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    private static AppServer instance;

    private final Api api;
    private final Path dataDir;
    private final Path uploadDir;

    private AppServer(Api api, Path dataDir, Path uploadDir) {
        this.api = api;
        this.dataDir = dataDir;
        this.uploadDir = uploadDir;
    }

    /** Starts the server on the first call (loads the data, binds both ports); later calls return it. */
    public static synchronized AppServer start() {
        if (instance != null) {
            return instance;
        }
        try {
            Path dataFile = Paths.get(System.getProperty("stub.data", "stubs/data/app-server.json")).toAbsolutePath();
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            AppServer server = new AppServer(new Api(data), dataFile.getParent(),
                    Files.createTempDirectory("stub-uploads-"));
            server.listen(Paths.get(System.getProperty("stub.keystore", "target/stub-server.p12")));
            instance = server;
            return instance;
        } catch (IOException | JSONException | InterruptedException e) {
            throw new IllegalStateException("stub server could not start: " + e, e);
        }
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http)");
        Thread.currentThread().join();
    }

    // ---- what a test may call ----

    /** Makes the data file's release report this version and description (checkBraceletUpdate). */
    public void setRelease(String version, String description) {
        api.setRelease(version, description);
    }

    /** The suggestions stored by member/setSuggest: uid, content, client, osVer, clientVer, appId. */
    public List<Map<String, String>> suggestions() {
        return api.suggestions();
    }

    /** The track points stored by bracelet/syncTrackData: major, lat, lng, createdTime. */
    public List<Map<String, String>> tracks() {
        return api.tracks();
    }

    /** The temperature readings stored for a bracelet: createdTime, temperature, power. */
    public List<Map<String, String>> temperatures(int major) {
        return api.temperatures(major);
    }

    /** The account registered with this phone (uid, telphone, password, sign, name, ...), or null. */
    public Map<String, String> user(String phone) {
        return api.user(phone);
    }

    /** The latest SMS code issued to this phone, or null. */
    public String latestCode(String phone) {
        return api.latestCode(phone);
    }

    /** The child bound to this bracelet (sid, name, ..., master, guardians as "uid,uid"), or null. */
    public Map<String, String> child(int major) {
        return api.child(major);
    }

    // ---- serving ----

    private void listen(Path keystore) throws IOException, InterruptedException {
        SSLContext ssl;
        try (InputStream in = Files.newInputStream(keystore)) {
            // name the JDK's own providers: a test JVM may have put another TLS provider first
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            ks.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, KEYSTORE_PASSWORD);
            ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw new IOException("cannot read keystore " + keystore.toAbsolutePath() + ": " + e, e);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("cannot use keystore " + keystore.toAbsolutePath() + ": " + e, e);
        }

        ExecutorService pool = Executors.newFixedThreadPool(6, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
        }
        // the servers' dispatcher threads take the daemon flag of the thread that starts them
        Thread starter = new Thread(() -> {
            https.start();
            http.start();
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/index.php") || path.equals("/")) {
                if ("v1".equals(query.get("c"))) {
                    apiCall(ex);
                    return;
                }
                if ("upload".equals(query.get("c"))) {
                    upload(ex);
                    return;
                }
            } else if (path.startsWith("/files/")) {
                sendFile(ex, uploadDir, path.substring("/files/".length()), null);
                return;
            } else if (path.startsWith("/release/")) {
                String name = path.substring("/release/".length());
                if (name.equals(api.releaseFile)) {
                    sendFile(ex, dataDir, name, "application/vnd.android.package-archive");
                    return;
                }
            }
            send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** {"client":"1","method":M,"parameters":{...}} in, {"result","message","data"} out. */
    private void apiCall(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(body);
            JSONObject parameters = request.optJSONObject("parameters");
            reply = api.call(request.optString("method", ""), parameters != null ? parameters : new JSONObject());
        } catch (JSONException e) {
            reply = failure("请求格式错误");
        }
        sendJson(ex, reply);
    }

    /** Keeps the first file part of a multipart/form-data body under a fresh name. */
    private void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Part part = firstFilePart(body);
        if (part == null) {
            sendJson(ex, failure("没有上传文件"));
            return;
        }
        String stored = UUID.randomUUID().toString().replace("-", "") + extension(part.filename);
        Files.write(uploadDir.resolve(stored), part.bytes);
        try {
            JSONObject reply = new JSONObject()
                    .put("result", 0)
                    .put("message", "ok")
                    .put("data", new org.json.JSONArray().put("http://upload.example/files/" + stored));
            sendJson(ex, reply);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendFile(HttpExchange ex, Path dir, String name, String contentType) throws IOException {
        Path file = dir.resolve(name);
        if (!SAFE_NAME.matcher(name).matches() || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType != null ? contentType : contentType(name), Files.readAllBytes(file));
    }

    // ---- small helpers ----

    private static final class Part {
        String filename;
        byte[] bytes;
    }

    /**
     * Finds the first part with a filename. The boundary is taken from the body's first
     * line ("--boundary"), so the Content-Type header is not needed.
     */
    private static Part firstFilePart(byte[] body) {
        int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (lineEnd <= 2 || body[0] != '-' || body[1] != '-') {
            return null;
        }
        byte[] delimiter = ("\r\n" + new String(body, 0, lineEnd, StandardCharsets.ISO_8859_1).trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int pos = lineEnd + 2;
        while (pos < body.length) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersEnd < 0) return null;
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = indexOf(body, delimiter, dataStart);
            if (dataEnd < 0) return null;
            Matcher m = FILENAME.matcher(headers);
            if (m.find()) {
                Part part = new Part();
                String name = m.group(1) != null ? m.group(1) : m.group(2);
                part.filename = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                part.bytes = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
                return part;
            }
            pos = dataEnd + delimiter.length + 2; // past the delimiter and its CRLF (or the closing "--")
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** ".jpg" for "a.JPG"; "" when the name has no plain extension. */
    private static String extension(String filename) {
        int dot = filename.lastIndexOf('.');
        String ext = dot < 0 ? "" : filename.substring(dot).toLowerCase();
        return ext.matches("\\.[a-z0-9]{1,8}") ? ext : "";
    }

    private static String contentType(String name) {
        switch (extension(name)) {
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".png": return "image/png";
            case ".gif": return "image/gif";
            case ".amr": return "audio/amr";
            case ".mp3": return "audio/mpeg";
            case ".txt": return "text/plain; charset=UTF-8";
            case ".apk": return "application/vnd.android.package-archive";
            default:
                String guess = URLConnection.guessContentTypeFromName(name);
                return guess != null ? guess : "application/octet-stream";
        }
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("result", 1).put("message", message).put("data", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void sendJson(HttpExchange ex, JSONObject reply) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
