// Stand-in for the app's backend server: HTTPS on 127.0.0.1 speaking the app's /api protocol, real in-memory state.
// Run: java -cp <classes>:<android-all jar> stubserver.StubServer [port keystore.p12 password mail-log]
// (defaults 8443 stubs/server/keystore.p12 changeit target/stub-mail.log); emails are lines in the mail log.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public final class StubServer {
    /** Largest request body: a 64 MiB multipart file plus headroom. */
    static final long MAX_BODY = 65L << 20;
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Shanghai"));

    /** Every action and operator handler runs holding this lock; use lock.wait(ms) to wait inside one. */
    public final Object lock = new Object();
    public final Mail mail;
    public final FileStore files;

    private final HttpsServer http;
    private final ExecutorService executor;
    private final Map<String, Action> actions = new ConcurrentHashMap<>();
    private final Map<String, Action> operators = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> modules = new ConcurrentHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StubServer(int port, File keystore, String keystorePassword, File mailLog) throws Exception {
        char[] pw = keystorePassword.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        mail = new Mail(mailLog);
        files = new FileStore(this);

        // Modules: each has `static void register(StubServer s)` adding its actions and operator calls.
        // Later helpers append their modules (chats, groups, wallet, red packets, mall, calls, ...) here.
        Accounts.register(this);
        Social.register(this);
        Uploads.register(this);
        Wallet.register(this);
        AppUpdates.register(this);
        RedPackets.register(this);
        Chats.register(this);
        Calls.register(this);
        Mall.register(this);
        ChatExtras.register(this);

        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the HTTPS server on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port, File keystore, String keystorePassword, File mailLog) throws Exception {
        return new StubServer(port, keystore, keystorePassword, mailLog);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File keystore = new File(args.length > 1 ? args[1] : "stubs/server/keystore.p12");
        String password = args.length > 2 ? args[2] : "changeit";
        File mailLog = new File(args.length > 3 ? args[3] : "target/stub-mail.log");
        StubServer s = start(port, keystore, password, mailLog);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stub server at " + s.baseUrl() + " (mail log: " + mailLog.getAbsolutePath() + ")");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        files.deleteAll();
    }

    /** Registers an API action (`/api?action=name`). */
    public void action(String name, Action a) {
        if (actions.putIfAbsent(name, a) != null) throw new IllegalStateException("duplicate action " + name);
    }

    /** Registers an operator call (`/operator?op=name`). */
    public void operator(String op, Action a) {
        if (operators.putIfAbsent(op, a) != null) throw new IllegalStateException("duplicate operator " + op);
    }

    /** Keeps a module's state object, found again with {@link #module(Class)}. */
    public <T> T install(T module) {
        modules.put(module.getClass(), module);
        return module;
    }

    public <T> T module(Class<T> type) {
        Object m = modules.get(type);
        if (m == null) throw new IllegalStateException("module not installed: " + type.getName());
        return type.cast(m);
    }

    /** A new login token for the user (call holding lock). */
    public String issueToken(int userId) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), userId);
        return sb.toString();
    }

    /** Drops a token (call holding lock). */
    public void dropToken(String token) {
        tokens.remove(token);
    }

    /** The user of a token, or 0 (call holding lock). */
    public int tokenUser(String token) {
        Integer id = tokens.get(token);
        return id == null ? 0 : id;
    }

    /** A time as "yyyy-MM-dd HH:mm:ss" in Beijing time (UTC+8), the app's display zone. */
    public static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.equals("/api") || path.equals("/api/")) {
                call(ex, actions, "action");
            } else if (path.equals("/operator") || path.equals("/operator/")) {
                call(ex, operators, "op");
            } else if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
            } else {
                sendError(ex, new ApiException(404, "未找到"));
            }
        } catch (IOException e) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private void call(HttpExchange ex, Map<String, Action> table, String key) throws IOException {
        Object result;
        try {
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            String name = params.remove(key);
            if (name == null || name.isEmpty()) throw new ApiException(400, "缺少参数 " + key);
            Action a = table.get(name);
            if (a == null) throw new ApiException(404, "未知操作：" + name);
            byte[] body = readBody(ex);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
            synchronized (lock) {
                int user = key.equals("action") && !token.isEmpty() ? tokenUser(token) : 0;
                Request req = new Request(this, ex.getRequestMethod(), params, ex.getRequestHeaders(), body, token, user);
                result = a.handle(req);
            }
        } catch (ApiException e) {
            sendError(ex, e);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, new ApiException(500, "服务器内部错误"));
            return;
        }
        if (result instanceof Binary) {
            sendBinary(ex, (Binary) result);
        } else {
            Object data = result == null ? JSONObject.NULL : result;
            sendJson(ex, 200, Json.obj("code", 0, "message", "ok", "data", data));
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        FileStore.Stored s = name.matches("[A-Za-z0-9._-]+") ? files.get(name) : null;
        if (s == null || !s.file.isFile()) {
            sendError(ex, new ApiException(404, "文件不存在"));
            return;
        }
        sendBinary(ex, new Binary(s.file, s.mime, null));
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        String len = ex.getRequestHeaders().getFirst("Content-Length");
        if (len != null && Long.parseLong(len.trim()) > MAX_BODY) throw new ApiException(413, "文件过大");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX_BODY) throw new ApiException(413, "文件过大");
            }
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new ApiException(400, "参数格式错误");
            }
        }
        return out;
    }

    private static void sendError(HttpExchange ex, ApiException e) throws IOException {
        JSONObject o = Json.obj("code", e.status(), "message", e.getMessage());
        if (e.data() != null) Json.put(o, "data", e.data());
        sendJson(ex, e.status(), o);
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static void sendBinary(HttpExchange ex, Binary b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", b.contentType);
        if (b.fileName != null) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + b.fileName.replace("\"", "") + "\"");
        }
        long len = b.bytes != null ? b.bytes.length : b.file.length();
        ex.sendResponseHeaders(200, len == 0 ? -1 : len);
        try (OutputStream out = ex.getResponseBody()) {
            if (b.bytes != null) out.write(b.bytes);
            else Files.copy(b.file.toPath(), out);
        }
    }
}
