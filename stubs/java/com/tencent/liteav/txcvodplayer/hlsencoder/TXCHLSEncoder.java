// Stand-in for the vendor's com.tencent.liteav.txcvodplayer.hlsencoder.TXCHLSEncoder.
package com.tencent.liteav.txcvodplayer.hlsencoder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

public final class TXCHLSEncoder {
    private static final SecureRandom RANDOM = new SecureRandom();

    private TXCHLSEncoder() {}

    /** A new 16-byte key or iv as 32 hex digits. */
    public static String a() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(32);
        for (byte x : bytes) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** The value in its sent form. The vendor's cipher key is not here, so this is URL-safe Base64. */
    public static String a(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
