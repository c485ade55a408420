// Stand-in for the vendor's com.tencent.liteav.txcvodplayer.http.c.
package com.tencent.liteav.txcvodplayer.http;

import com.tencent.rtmp.TXPlayInfoParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One play-info request: its video, host list and key pair. */
public class c {
    /** A fixed host ("name" or "name:port"); empty means the host list is walked. */
    public static String g = "";
    /** Default hosts, after any configured or cached ones. The vendor's own hosts are not used. */
    public static final List<String> a = new ArrayList<>(Arrays.asList("localhost"));

    final TXPlayInfoParams b;
    List<String> e;
    int f;
    b d;

    public c(TXPlayInfoParams params) {
        this.b = params;
    }

    /** Whether a failed request may be tried again: only while the host list has a next host. */
    boolean a() {
        return (g == null || g.isEmpty()) && e != null && f + 1 < e.size();
    }

    /** A key and iv (a, b) and their sent forms (c, d). */
    public static class b {
        public String a;
        public String b;
        public String c;
        public String d;
    }
}
