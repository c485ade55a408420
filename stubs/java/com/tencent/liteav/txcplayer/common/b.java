// Stand-in for the vendor's com.tencent.liteav.txcplayer.common.b.
package com.tencent.liteav.txcplayer.common;

import java.util.Collections;
import java.util.List;

public final class b {
    private b() {}

    /** Extra play-info hosts from the player's settings; none are configured here. */
    public static List<String> c() {
        return Collections.emptyList();
    }
}
