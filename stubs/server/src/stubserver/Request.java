// Stand-in for the app's backend: one incoming API or operator request.
package stubserver;

import com.sun.net.httpserver.Headers;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class Request {
    private final StubServer server;
    private final String method;
    private final Map<String, String> params;
    private final Headers headers;
    private final byte[] body;
    private final String token;
    private final int userId;
    private JSONObject json;
    private Part part;
    private boolean partParsed;

    /** The multipart part named "file". */
    public static final class Part {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Part(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    Request(StubServer server, String method, Map<String, String> params, Headers headers, byte[] body,
            String token, int userId) {
        this.server = server;
        this.method = method;
        this.params = params;
        this.headers = headers;
        this.body = body;
        this.token = token;
        this.userId = userId;
    }

    public StubServer server() {
        return server;
    }

    public String method() {
        return method;
    }

    public Headers headers() {
        return headers;
    }

    /** A request header, or "" when absent. */
    public String header(String name) {
        String v = headers.getFirst(name);
        return v == null ? "" : v;
    }

    /** The app language from Accept-Language (first tag), "zh-CN" by default. */
    public String language() {
        String v = header("Accept-Language").split(",")[0].split(";")[0].trim();
        return v.isEmpty() ? "zh-CN" : v;
    }

    /** The bearer token sent ("" if none), valid or not. */
    public String token() {
        return token;
    }

    /** The logged-in user id, or 0. */
    public int userId() {
        return userId;
    }

    /** The logged-in user id; 401 when there is no valid token. */
    public int user() {
        if (userId == 0) throw new ApiException(401, "请先登录");
        return userId;
    }

    /** Query parameters (without "action"/"op"). */
    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    /** A query parameter, or "". */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** A numeric query parameter; def when absent, 400 when not a number. */
    public long longParam(String name, long def) {
        return toLong(name, params.get(name), def);
    }

    public byte[] body() {
        return body;
    }

    public String contentType() {
        return header("Content-Type");
    }

    /** The JSON object body ({} when empty or multipart); 400 when it is not a JSON object. */
    public JSONObject json() {
        if (json == null) {
            String ct = contentType().toLowerCase(Locale.ROOT);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty() || ct.startsWith("multipart/") || ct.startsWith("application/octet-stream")) {
                json = new JSONObject();
            } else {
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    throw new ApiException(400, "请求格式错误");
                }
            }
        }
        return json;
    }

    /** A field as trimmed text: from the JSON body, else the query; "" when absent or null. */
    public String str(String name) {
        Object v = json().opt(name);
        if (v == null || v == JSONObject.NULL) v = params.get(name);
        return v == null ? "" : v.toString().trim();
    }

    /** A numeric field (JSON body, else query); def when absent, 400 when not a number. */
    public long num(String name, long def) {
        Object v = json().opt(name);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v == null || v == JSONObject.NULL) v = params.get(name);
        return toLong(name, v == null ? null : v.toString(), def);
    }

    /** The multipart/form-data part named "file", or null. */
    public Part file() {
        if (!partParsed) {
            partParsed = true;
            part = Multipart.filePart(contentType(), body);
        }
        return part;
    }

    private static long toLong(String name, String v, long def) {
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiException(400, "参数错误：" + name);
        }
    }
}
