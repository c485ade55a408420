// Stand-in for the vendor's com.tencent.liteav.txcvodplayer.c.a.
package com.tencent.liteav.txcvodplayer.c;

import com.tencent.liteav.txcvodplayer.http.c;

public final class a {
    private static final a INSTANCE = new a();

    private a() {}

    public static a a() {
        return INSTANCE;
    }

    /** The last working host; nothing is cached here. */
    public String c() {
        return null;
    }

    /** The stored key pair for this video; nothing is stored here, so a new one is made. */
    public c.b a(int appId, String fileId) {
        return null;
    }
}
