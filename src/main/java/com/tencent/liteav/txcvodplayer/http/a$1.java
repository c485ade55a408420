/*
 * Runs one play-info request on a worker and retries on failure. Each pass asks a() for a
 * connection, reads the whole body as text and hands it with the response headers to val$a. On SSL
 * peer errors or I/O errors it loops again as long as the call on val$b returns true; otherwise it
 * reports failure through val$a.a(). Across passes a() may advance protocol.f through protocol.e,
 * so every retry uses the next host from that list.
 */
package com.tencent.liteav.txcvodplayer.http;

import android.text.TextUtils;

import com.tencent.liteav.base.Log;
import com.tencent.liteav.base.util.HttpDnsUtil;
import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.liteav.txcvodplayer.hlsencoder.TXCHLSEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

final class a$1 implements Runnable {
    /**
     * When true, a() first tries HttpDnsUtil's custom-DNS connection; the SSL handler clears it
     * and a successful read sets it again.
     */
    private boolean d = true;
    /**
     * Holds the last URL built by a(), for the failure log messages.
     */
    private String e;
    final c val$b;
    final a.b val$a;
    final a val$c;

    a$1(a outer, a.b callback, c protocol) {
        this.val$c = outer;
        this.val$a = callback;
        this.val$b = protocol;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BufferedReader bufferedReader = null;
        boolean retry = true;
        while (retry) {
            try {
                URLConnection urlConnection = a();
                // This return still runs the finally block: retry is true there, so the call on
                // val$b may still deliver the failure callback before run exits.
                if (urlConnection == null) {
                    return;
                }
                // Connect and read each give up after 15 seconds; a timeout surfaces as an
                // IOException and leads to another attempt.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream == null) {
                    if (this.val$a != null) {
                        this.val$a.a();
                    }
                    return;
                }
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                    // Every line, including the last, is followed by "\n", so a non-empty body
                    // always ends with a newline.
                    sb.append("\n");
                }
                this.d = true;
                if (this.val$a != null) {
                    Map<String, String> headerFields = a.access$5400(urlConnection.getHeaderFields());
                    this.val$a.a(sb.toString(), headerFields);
                }
                // Only a full read with the callback delivered reaches here; any other path leaves
                // retry true for the finally check.
                retry = false;
            } catch (SSLPeerUnverifiedException e) {
                LiteavLog.w("TXCHttpURLClient", "playcgi get failed SSLPeerUnverifiedException. url: " + this.e + "error: " + Log.getStackTraceString(e));
                // Fall back to a plain connection on the next attempt
                this.d = false;
            } catch (IOException e) {
                LiteavLog.w("TXCHttpURLClient", "playcgi get failed. url: " + this.e + " error: " + Log.getStackTraceString(e));
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ignored) {
                    }
                }
                // Runs after every failed pass. A false result from val$b.a() ends the loop with
                // one failure callback; a true result loops back to call a() again.
                if (retry && !this.val$b.a()) {
                    LiteavLog.w("TXCHttpURLClient", "http retry request failed, no switch host!");
                    if (this.val$a != null) {
                        this.val$a.a();
                    }
                    retry = false;
                }
            }
        }
    }

    private URLConnection a() throws IOException {
        c protocol = this.val$b;
        // A non-empty c.g is used directly as the host, and the fallback list is skipped.
        String host = c.g;
        String requestUrl = "";
        buildUrl:
        {
            // Without a fixed host, walk through the fallback host list
            if (TextUtils.isEmpty(host)) {
                if (protocol.e != null && protocol.e.size() != 0) {
                    protocol.f++;
                    // Once f reaches the list size, the labelled block is left with requestUrl
                    // empty, so a() returns null. For example, with three hosts the first call
                    // builds the list with f = 0, the next two calls use f = 1 and 2, and the
                    // fourth call stops.
                    if (protocol.f == protocol.e.size()) {
                        break buildUrl;
                    }
                } else {
                    protocol.e = new ArrayList<>();
                    List<String> hosts = com.tencent.liteav.txcplayer.common.b.c();
                    if (hosts != null && hosts.size() > 0) {
                        protocol.e.addAll(hosts);
                    }
                    String cachedHost = com.tencent.liteav.txcvodplayer.c.a.a().c();
                    if (!TextUtils.isEmpty(cachedHost)) {
                        protocol.e.add(cachedHost);
                    }
                    // Entries of c.a are appended last and only when not already present, after
                    // any hosts from the shared list and the cached host.
                    for (String defaultHost : c.a) {
                        if (!protocol.e.contains(defaultHost)) {
                            protocol.e.add(defaultHost);
                        }
                    }
                    protocol.f = 0;
                }
                host = protocol.e.get(protocol.f);
            }
            String baseUrl = String.format(Locale.ROOT, "%s/%d/%s", "https://" + host + "/getplayinfo/v4",
                    protocol.b.getAppId(), protocol.b.getFileId());
            String query;
            if (protocol.b.getPSign() != null) {
                String pSign = protocol.b.getPSign();
                String keyId = "";
                StringBuilder builder = new StringBuilder();
                builder.append("subversion=1&");
                if (!TextUtils.isEmpty(null)) {
                    builder.append("pcfg=null&");
                }
                if (!TextUtils.isEmpty(pSign)) {
                    builder.append("psign=" + pSign + "&");
                }
                // Reuses the entry stored for this appId and fileId. Fresh a and b values are made
                // only when none is stored or its a is empty.
                protocol.d = com.tencent.liteav.txcvodplayer.c.a.a().a(protocol.b.getAppId(), protocol.b.getFileId());
                if (protocol.d == null || TextUtils.isEmpty(protocol.d.a)) {
                    protocol.d = new c.b();
                    protocol.d.a = TXCHLSEncoder.a();
                    protocol.d.b = TXCHLSEncoder.a();
                }
                LiteavLog.i("TXCPlayInfoProtocolV4",
                        "[" + protocol.hashCode() + "], V4 protocol send request fileId : " + protocol.b.getFileId());
                if (TextUtils.isEmpty(protocol.d.c)) {
                    protocol.d.c = TXCHLSEncoder.a(protocol.d.a);
                    protocol.d.d = TXCHLSEncoder.a(protocol.d.b);
                }
                // The overlay key parameters are added only when both c and d are non-empty.
                if (!TextUtils.isEmpty(protocol.d.c) && !TextUtils.isEmpty(protocol.d.d)) {
                    keyId = "1";
                }
                if (!TextUtils.isEmpty(keyId)) {
                    builder.append("cipheredOverlayKey=");
                    builder.append(protocol.d.c);
                    builder.append("&cipheredOverlayIv=");
                    builder.append(protocol.d.d);
                    builder.append("&keyId=");
                    builder.append(keyId);
                    builder.append("&");
                }
                if (!TextUtils.isEmpty(null)) {
                    builder.append("context=null&");
                }
                // Drop the trailing '&'
                if (builder.length() > 1) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                // For psign "p" with both ciphered values present, this is
                // "subversion=1&psign=p&cipheredOverlayKey=…&cipheredOverlayIv=…&keyId=1". An
                // empty psign leaves just "subversion=1".
                query = builder.toString();
            } else {
                // With no psign, the request URL is the bare path with no "?".
                query = null;
            }
            requestUrl = !TextUtils.isEmpty(query) ? baseUrl + "?" + query : baseUrl;
            LiteavLog.i("TXCPlayInfoProtocolV4", "[" + protocol.hashCode() + "], request url: " + requestUrl);
        }
        this.e = requestUrl;
        if (TextUtils.isEmpty(requestUrl)) {
            LiteavLog.w("TXCHttpURLClient", "requestUrlStr is empty!");
            return null;
        }
        URL url = new URL(this.e);
        // When the custom-DNS connection throws, the failure is logged and the code falls through
        // to url.openConnection() on the same URL.
        if (this.d) {
            try {
                return HttpDnsUtil.createConnectionUseCustomHttpDNS(this.e, url.getHost());
            } catch (Exception e) {
                LiteavLog.w("TXCHttpURLClient", "createConnectionUseCustomHttpDNS failed. error: " + Log.getStackTraceString(e));
            }
        }
        return url.openConnection();
    }
}
