// Stand-in for the vendor's com.tencent.liteav.base.util.LiteavLog.
package com.tencent.liteav.base.util;

import android.util.Log;

/**
 * Only i and w exist, each passed straight to android.util.Log.
 */
public final class LiteavLog {
    private LiteavLog() {}

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
