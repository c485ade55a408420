// Stand-in for the app's backend: file uploads (multipart and chunked large uploads).
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Uploads {
    static final long MAX_MULTIPART = 64L << 20;
    static final long MAX_LARGE = 1L << 30;
    static final int MAX_CHUNK = 1 << 20;

    private final StubServer server;
    private final Map<String, Partial> partials = new HashMap<>();
    private final Map<String, FileStore.Stored> completed = new HashMap<>();

    private static final class Partial {
        Path tmp;
        long total;
        long received;
    }

    private Uploads(StubServer server) {
        this.server = server;
    }

    static void register(StubServer s) {
        Uploads u = s.install(new Uploads(s));
        s.action("upload.message", req -> {
            req.user();
            return u.storePart(req).json();
        });
        s.action("upload.avatar", req -> {
            req.user();
            FileStore.Stored st = u.storePart(req);
            if (!st.mime.toLowerCase(Locale.ROOT).startsWith("image/")) throw new ApiException(400, "请上传图片");
            return st.json();
        });
        s.action("upload.large", u::large);
    }

    public static Uploads of(StubServer s) {
        return s.module(Uploads.class);
    }

    /**
     * Stores the multipart part "file" of req (400 when missing or empty, 413 over 64 MiB).
     * Other upload actions (merchant.media.upload, ...) use it: {@code Uploads.of(s).storePart(req).json()}.
     */
    public FileStore.Stored storePart(Request req) throws IOException {
        Request.Part p = req.file();
        if (p == null) throw new ApiException(400, "缺少上传文件");
        if (p.bytes.length == 0) throw new ApiException(400, "文件为空");
        if (p.bytes.length > MAX_MULTIPART) throw new ApiException(413, "文件过大");
        return server.files.put(p.bytes, p.fileName, p.contentType);
    }

    /** upload.large: one chunk of at most 1 MiB at `offset`; answers {received} or, when complete, the stored file. */
    private Object large(Request req) throws IOException {
        int user = req.user();
        String uploadId = req.param("upload_id").trim();
        if (uploadId.isEmpty() || uploadId.length() > 128) throw new ApiException(400, "参数错误：upload_id");
        long total = req.longParam("total", -1);
        long offset = req.longParam("offset", -1);
        if (total <= 0) throw new ApiException(400, "文件为空");
        if (total > MAX_LARGE) throw new ApiException(413, "文件过大，最大 1 GB");
        if (offset < 0) throw new ApiException(400, "参数错误：offset");
        byte[] chunk = req.body();
        if (chunk.length > MAX_CHUNK) throw new ApiException(400, "分片过大");
        String key = user + ":" + uploadId;

        FileStore.Stored done = completed.get(key);
        if (done != null && done.size == total) return done.json();
        Partial p = partials.get(key);
        if (p != null && p.total != total) {
            Files.deleteIfExists(p.tmp);
            partials.remove(key);
            p = null;
        }
        long held = p == null ? 0 : p.received;
        if (offset != held) throw new ApiException(409, "分片位置不符", Json.obj("received", held));
        if (chunk.length == 0) throw new ApiException(400, "分片为空");
        if (offset + chunk.length > total) throw new ApiException(400, "分片超出文件大小");
        if (p == null) {
            p = new Partial();
            p.tmp = server.files.tempFile();
            p.total = total;
            partials.put(key, p);
        }
        try (OutputStream out = Files.newOutputStream(p.tmp, StandardOpenOption.APPEND)) {
            out.write(chunk);
        }
        p.received += chunk.length;
        if (p.received < total) return Json.obj("received", p.received);

        partials.remove(key);
        String name = req.param("name").isEmpty() ? uploadId : req.param("name");
        FileStore.Stored st = server.files.putFile(p.tmp, name, req.param("mime"));
        completed.put(key, st);
        return st.json();
    }
}
