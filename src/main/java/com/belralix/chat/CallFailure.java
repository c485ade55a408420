package com.belralix.chat;

/**
 * Reads the call engine's error codes: -1 failed (the message says why), -2 no network answer,
 * -1001 invalid parameter, -1002 not logged in, 70001 signature expired.
 */
final class CallFailure {
    private CallFailure() {}

    /** A short tag for log lines. */
    static String category(int code, String message) {
        if (expired(code, message)) return "expired";
        if (uninitialized(code, message)) return "uninitialized";
        switch (code) {
            case -2: return "network";
            case -1001: return "parameter";
            default: return "failed";
        }
    }

    /** The user-facing text. */
    static String label(int code, String message) {
        if (expired(code, message)) return "通话凭证已过期，请重新拨打";
        if (uninitialized(code, message)) return "通话服务未登录，请稍后重试";
        switch (code) {
            case -2: return "网络连接失败，请检查网络后重试";
            case -1001: return "通话参数错误";
        }
        // The engine's own messages are shown only when they are in the app's Chinese.
        return message != null && message.matches(".*[\\u4e00-\\u9fff].*") ? message : "通话失败（错误码 " + code + "）";
    }

    static boolean expired(int code, String message) {
        return code == 70001;
    }

    static boolean uninitialized(int code, String message) {
        return code == -1002;
    }
}
