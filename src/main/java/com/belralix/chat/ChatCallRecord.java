/*
 * Interprets call-record message text by its voice or video prefix. `media` returns 1 or 2 for a
 * matching plain-text call message and 0 otherwise, and the other methods read the text after that
 * prefix.
 */
package com.belralix.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 解析通话记录消息文本中的媒体类型、结果、时长与状态键。 */
final class ChatCallRecord {
    /**
     * `matches()` must cover the whole result, with minutes of two to eight digits and seconds 00
     * to 59, e.g. "通话时长 01:05" gives "01:05".
     */
    private static final Pattern DURATION =
            Pattern.compile("通话时长 ([0-9]{2,8}:[0-5][0-9])");

    static int media(String type, String key, String text, int viewType) {
        if (viewType != 0 || !"call".equals(type) || !"text".equals(key)) return 0;
        if (text != null && text.startsWith("[语音通话] ")) return 1;
        if (text != null && text.startsWith("[视频通话] ")) return 2;
        return 0;
    }

    static String result(String text, int media) {
        // Any media value other than 2 uses the voice prefix; text without that prefix gives an
        // empty result.
        String prefix = media == 2 ? "[视频通话] " : "[语音通话] ";
        return text != null && text.startsWith(prefix) ? text.substring(prefix.length()).trim() : "";
    }

    static String duration(String text, int media) {
        Matcher matcher = DURATION.matcher(result(text, media));
        return matcher.matches() ? matcher.group(1) : "";
    }

    static String statusKey(String text, int media) {
        // Unlisted results, including duration text, map to an empty key.
        switch (result(text, media)) {
            case "无人接听": return "call_record_unanswered";
            case "对方忙线中": return "call_record_busy";
            case "已取消": return "call_record_canceled";
            case "已拒绝": return "call_record_rejected";
            case "对方暂时不在线": return "call_record_offline";
            case "连接中断": return "call_record_interrupted";
            default: return "";
        }
    }
}
