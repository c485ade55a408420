/*
 * Checks the TLS trust that SSLHelper sets up: a request to the test server, whose certificate is
 * shipped with the app, gets through the handshake. A server using a freshly generated self-signed
 * certificate is rejected during the handshake. The second server runs its own keystore on its own
 * port and is stopped in every case.
 */
package com.belralix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

import stubserver.StubServer;

/** SpxApplication's SSLHelper trusts a server presenting the shipped certificate, and no other self-signed one. */
public class SSLHelperTest extends AppTestBase {

    /**
     * Sends an HTTPS request whose socket factory comes from SSLHelper's context, so trust is
     * decided only by that context. It returns the HTTP status, and disconnects even when the
     * handshake throws.
     */
    private static int status(String base) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + "/api?action=me").openConnection();
        c.setSSLSocketFactory(SSLHelper.getSSLContext().getSocketFactory());
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void trustsTheShippedCertificateOnly() throws Exception {
        // The host ran SpxApplication.onCreate, which called SSLHelper.init.
        assertEquals(401, status(server.baseUrl()));
        // Removes a keystore left by an earlier run, because keytool's -genkeypair fails when the
        // alias already exists in the file.
        File other = new File("target/test-other.p12");
        other.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", other.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        StubServer stranger = StubServer.start(0, other, "changeit", MAIL);
        try {
            // Any status at all means the strange certificate was accepted. Only an
            // SSLHandshakeException passes.
            status(stranger.baseUrl());
            fail("a certificate that is not shipped was trusted");
        } catch (SSLHandshakeException expected) {
        } finally {
            stranger.stop();
        }
    }
}
