// Stand-in for the app's backend: app releases (update check and APK download).
package stubserver;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public final class AppUpdates {
    private static final String APK = "application/vnd.android.package-archive";

    /** The release offered to clients, null until one is published. */
    private JSONObject latest;
    /** Bytes served per release id. */
    private final Map<Integer, byte[]> served = new HashMap<>();
    private int nextId = 1;

    private AppUpdates() {
    }

    static void register(StubServer s) {
        AppUpdates u = s.install(new AppUpdates());
        s.action("app.update.check", u::check);
        s.action("app.update.download", u::download);
        s.operator("publish_release", u::publish);
    }

    /** {available, release}: the latest release when its version_code is above the caller's. */
    private Object check(Request req) {
        long current = req.longParam("version_code", 0);
        boolean available = latest != null && latest.optLong("version_code") > current;
        return Json.obj("available", available, "release", available ? latest : null);
    }

    private Object download(Request req) {
        byte[] bytes = served.get((int) req.longParam("id", 0));
        if (bytes == null) throw new ApiException(404, "更新包不存在或已下架");
        return new Binary(bytes, APK);
    }

    /**
     * Operator: {version_code, version_name, notes, apk_base64, corrupt}. The announced apk_sha256 and
     * apk_size are those of the given bytes; corrupt=true serves them with the last byte changed.
     */
    private Object publish(Request req) throws Exception {
        long code = req.num("version_code", 0);
        if (code <= 0) throw new ApiException(400, "version_code 必须大于 0");
        byte[] apk;
        try {
            apk = Base64.getDecoder().decode(req.str("apk_base64"));
        } catch (IllegalArgumentException e) {
            throw new ApiException(400, "apk_base64 格式错误");
        }
        if (apk.length == 0) throw new ApiException(400, "缺少安装包内容");
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format(Locale.ROOT, "%02x", b));
        byte[] bytes = apk.clone();
        if (req.json().optBoolean("corrupt")) bytes[bytes.length - 1] ^= 0x5a;
        int id = nextId++;
        served.put(id, bytes);
        latest = Json.obj("id", id, "version_code", code, "version_name", req.str("version_name"),
                "notes", req.str("notes"), "apk_sha256", sha.toString(), "apk_size", apk.length,
                "published_at", StubServer.time(System.currentTimeMillis()));
        return latest;
    }
}
