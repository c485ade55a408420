/*
 * Starts an HTTPS server on a free loopback port and points the play-info code at it through c.g.
 * It then runs a$1 on the test thread and checks three things the handler and callback recorded:
 * the body, a response header and the request path. The handler and the callback share their
 * values with the test only through AtomicReference holders.
 */
package com.tencent.liteav.txcvodplayer.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belralix.chat.SSLHelper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.rtmp.TXPlayInfoParams;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vendor player piece a$1 fetches the play-info text from this machine and hands body and headers on. */
@RunWith(RobolectricTestRunner.class)
public class PlayInfoFetchTest {
    @Test
    public void fetchesPlayInfoAndHandsBodyAndHeadersToTheCallback() throws Exception {
        // The server's TLS identity comes from the PKCS12 keystore under stubs/server; the same
        // password opens the store and its key.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/keystore.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Passing null trust managers and randomness makes SSLContext.init use the defaults; only
        // the key managers matter for a server.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which getAddress().getPort() reports below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newSingleThreadExecutor());
        // The handler runs on the executor's thread, so the path it sees crosses back to the test
        // thread through this AtomicReference.
        AtomicReference<String> path = new AtomicReference<>();
        server.createContext("/", exchange -> {
            path.set(exchange.getRequestURI().getPath());
            byte[] body = "{\"media\":\"clip\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Play", "info");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // New HttpsURLConnection instances take this factory, so the client side of the
            // handshake uses SSLHelper's context.
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLHelper.getSSLContext().getSocketFactory());
            // A non-empty c.g fixes the host, so c.a() reports no next host and a failed request
            // is not retried elsewhere.
            c.g = "127.0.0.1:" + server.getAddress().getPort();
            AtomicReference<String> received = new AtomicReference<>();
            AtomicReference<Map<String, String>> headers = new AtomicReference<>();
            // run() is called directly instead of through an executor; the assertions expect the
            // callback to have fired by the time it returns.
            new a$1(new a(), new a.b() {
                @Override public void a() {
                    received.set("failed");
                }
                @Override public void a(String body, Map<String, String> h) {
                    received.set(body);
                    headers.set(h);
                }
            }, new c(new TXPlayInfoParams(1400, "file7", null))).run();
            assertEquals("{\"media\":\"clip\"}", received.get().trim());
            // The JDK server's Headers store names with the first letter upper case and the rest
            // lower case, so X-Play goes out as X-play.
            assertEquals("info", headers.get().get("X-play"));
            // The path must end with the app id and file id given to TXPlayInfoParams, 1400 and
            // file7.
            assertTrue(path.get(), path.get().endsWith("/1400/file7"));
        } finally {
            server.stop(0);
        }
    }
}
