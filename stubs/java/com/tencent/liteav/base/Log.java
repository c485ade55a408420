// Stand-in for the vendor's com.tencent.liteav.base.Log.
package com.tencent.liteav.base;

public final class Log {
    private Log() {}

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
