/*
 * Builds a stable identifier for a server and user pair from the SHA-256 of the server string,
 * written as 64 lowercase hex digits between "account_" and "_" plus the user number.
 */
package com.belralix.chat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class AccountScope {
    private AccountScope() {}

    static String id(String server, int user) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(server.trim().replaceAll("/+$", "").getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder("account_");
            for (byte v : digest) b.append(String.format(Locale.ROOT, "%02x", v & 255));
            return b.append('_').append(user).toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
