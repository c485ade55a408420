// Stand-in for the app's backend: a raw (non-envelope) reply of a binary action.
package stubserver;

import java.io.File;

public final class Binary {
    public final byte[] bytes;
    public final File file;
    public final String contentType;
    public final String fileName;

    public Binary(byte[] bytes, String contentType) {
        this(bytes, null, contentType, null);
    }

    public Binary(File file, String contentType, String fileName) {
        this(null, file, contentType, fileName);
    }

    private Binary(byte[] bytes, File file, String contentType, String fileName) {
        this.bytes = bytes;
        this.file = file;
        this.contentType = contentType == null ? "application/octet-stream" : contentType;
        this.fileName = fileName;
    }
}
