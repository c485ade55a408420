// Stand-in for the app's backend: uploaded files, kept in a temp folder and served at /files/<name>.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import org.json.JSONObject;

public final class FileStore {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[] pairs = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "webp", "image/webp", "heic", "image/heic", "bmp", "image/bmp", "mp4", "video/mp4",
                "3gp", "video/3gpp", "mov", "video/quicktime", "webm", "video/webm", "mkv", "video/x-matroska",
                "m4a", "audio/mp4", "aac", "audio/aac", "mp3", "audio/mpeg", "amr", "audio/amr", "ogg", "audio/ogg",
                "wav", "audio/wav", "pdf", "application/pdf", "txt", "text/plain", "zip", "application/zip",
                "apk", "application/vnd.android.package-archive"};
        for (int i = 0; i < pairs.length; i += 2) TYPES.put(pairs[i], pairs[i + 1]);
    }

    private final StubServer server;
    private final Path dir;
    private final Map<String, Stored> byName = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    /** One stored file. */
    public final class Stored {
        public final long id;
        /** The stored (served) name, e.g. "3f0c…9a.jpg". */
        public final String storedName;
        /** The name the uploader gave. */
        public final String name;
        public final String mime;
        public final long size;
        public final File file;

        Stored(long id, String storedName, String name, String mime, long size, File file) {
            this.id = id;
            this.storedName = storedName;
            this.name = name;
            this.mime = mime;
            this.size = size;
            this.file = file;
        }

        public String url() {
            return server.baseUrl() + "/files/" + storedName;
        }

        /** image|video|voice|file from the mime (voice also for the app's "voice_*" recordings). */
        public String messageType() {
            String m = mime.toLowerCase(Locale.ROOT);
            if (m.startsWith("audio/") || name.toLowerCase(Locale.ROOT).startsWith("voice_")) return "voice";
            if (m.startsWith("image/")) return "image";
            if (m.startsWith("video/")) return "video";
            return "file";
        }

        /** The upload reply: {url, message_type, mime, name, size, id}. */
        public JSONObject json() {
            return Json.obj("url", url(), "message_type", messageType(), "mime", mime, "name", name,
                    "size", size, "id", id);
        }

        public byte[] bytes() throws IOException {
            return Files.readAllBytes(file.toPath());
        }
    }

    FileStore(StubServer server) throws IOException {
        this.server = server;
        this.dir = Files.createTempDirectory("stub-files");
    }

    /** Stores bytes; name is the uploader's file name, mime may be null (guessed from the name). */
    public Stored put(byte[] data, String name, String mime) throws IOException {
        Path tmp = tempFile();
        Files.write(tmp, data);
        return putFile(tmp, name, mime);
    }

    /** Moves a file (e.g. from {@link #tempFile()}) into the store. */
    public Stored putFile(Path src, String name, String mime) throws IOException {
        String cleanName = name == null || name.trim().isEmpty() ? "file" : new File(name.trim()).getName();
        String type = mime == null ? "" : mime.split(";")[0].trim().toLowerCase(Locale.ROOT);
        String ext = extension(cleanName);
        if (type.isEmpty() || type.equals("application/octet-stream")) {
            String guessed = TYPES.get(ext);
            type = guessed != null ? guessed : "application/octet-stream";
        }
        if (ext.isEmpty()) ext = extensionFor(type);
        byte[] rnd = new byte[12];
        random.nextBytes(rnd);
        StringBuilder sb = new StringBuilder();
        for (byte b : rnd) sb.append(String.format("%02x", b));
        String stored = sb + "." + ext;
        Path target = dir.resolve(stored);
        Files.move(src, target, StandardCopyOption.REPLACE_EXISTING);
        Stored s = new Stored(ids.incrementAndGet(), stored, cleanName, type, Files.size(target), target.toFile());
        byName.put(stored, s);
        return s;
    }

    /** A stored file by its stored name or its url, or null. */
    public Stored get(String nameOrUrl) {
        if (nameOrUrl == null) return null;
        int i = nameOrUrl.lastIndexOf("/files/");
        return byName.get(i >= 0 ? nameOrUrl.substring(i + 7) : nameOrUrl);
    }

    /** A fresh empty file in the store's folder (not served). */
    public Path tempFile() throws IOException {
        return Files.createTempFile(dir, "part-", ".tmp");
    }

    void deleteAll() {
        byName.clear();
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return "";
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ext.matches("[a-z0-9]{1,10}") ? ext : "";
    }

    private static String extensionFor(String mime) {
        for (Map.Entry<String, String> e : TYPES.entrySet()) {
            if (e.getValue().equals(mime) && !e.getKey().equals("jpeg")) return e.getKey();
        }
        return "bin";
    }
}
