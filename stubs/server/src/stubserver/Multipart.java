// Stand-in for the app's backend: minimal multipart/form-data reader (finds the part named "file").
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

final class Multipart {
    private Multipart() {
    }

    static Request.Part filePart(String contentType, byte[] body) {
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) return null;
        String boundary = attr(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) throw new ApiException(400, "请求格式错误");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int lineEnd = pos + delim.length;
            if (lineEnd + 2 > body.length || (body[lineEnd] == '-' && body[lineEnd + 1] == '-')) break;
            int headStart = lineEnd + 2;
            int headEnd = indexOf(body, blank, headStart);
            if (headEnd < 0) break;
            int dataStart = headEnd + 4;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            String disposition = null;
            String type = null;
            for (String line : head.split("\r\n")) {
                int c = line.indexOf(':');
                if (c < 0) continue;
                String key = line.substring(0, c).trim().toLowerCase(Locale.ROOT);
                if (key.equals("content-disposition")) disposition = line.substring(c + 1);
                if (key.equals("content-type")) type = line.substring(c + 1).trim();
            }
            if (disposition != null && "file".equals(attr(disposition, "name"))) {
                String fileName = attr(disposition, "filename");
                return new Request.Part(fileName == null ? "" : fileName, type, Arrays.copyOfRange(body, dataStart, dataEnd));
            }
            pos = dataEnd + 2;
        }
        return null;
    }

    /** A `key=value` or `key="value"` attribute of a header value. */
    private static String attr(String header, String key) {
        for (String piece : header.split(";")) {
            int eq = piece.indexOf('=');
            if (eq < 0 || !piece.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String v = piece.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
