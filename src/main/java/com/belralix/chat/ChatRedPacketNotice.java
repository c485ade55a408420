/*
 * Parses and renders the system text message that reports a claimed red packet. parse accepts only
 * a system text message whose media_url holds a JSON payload after a fixed prefix, and validates
 * it. text builds an English or Chinese sentence from the viewer's point of view, and bind shows
 * it with the trailing "red packet" word as a link that runs openDetail.
 */
package com.belralix.chat;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

final class ChatRedPacketNotice {
    private static final String PREFIX = "spxredpacket:claim:";
    final String packetId;
    final int receiverId;
    final int senderId;
    final String receiverName;
    final String senderName;

    private ChatRedPacketNotice(JSONObject data) {
        packetId = data.optString("packet_id");
        receiverId = data.optInt("receiver_id");
        senderId = data.optInt("sender_id");
        receiverName = name(data.optString("receiver_name"));
        senderName = name(data.optString("sender_name"));
    }

    static ChatRedPacketNotice parse(JSONObject message) {
        if (message == null || !"system".equals(message.optString("message_origin"))
                || !"text".equals(message.optString("message_type"))) {
            return null;
        }
        String mediaUrl = message.optString("media_url");
        // The 2000-character cap is checked before any JSON parsing.
        if (!mediaUrl.startsWith(PREFIX) || mediaUrl.length() > 2000) return null;
        try {
            ChatRedPacketNotice notice = new ChatRedPacketNotice(new JSONObject(mediaUrl.substring(PREFIX.length())));
            // Accepts only a 32-character lowercase hex packet id and positive user ids, and the
            // notice message itself must be sent by the claimant. Any parse failure returns null.
            return notice.packetId.matches("[a-f0-9]{32}") && notice.receiverId > 0 && notice.senderId > 0
                    && message.optInt("sender_id") == notice.receiverId ? notice : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Strips control and format characters, trims, then truncates to 64 code points by offset, so
     * a surrogate pair is never split.
     */
    private static String name(String value) {
        value = value.replaceAll("[\\p{Cc}\\p{Cf}]", "").trim();
        return value.codePointCount(0, value.length()) > 64
                ? value.substring(0, value.offsetByCodePoints(0, 64)) : value;
    }

    /**
     * For example, in English with current user = sender, a different receiver and receiverName
     * "Ann", the result is "Ann claimed your red packet". Empty names fall back to "A friend" or
     * "a friend's".
     */
    String text(int currentUserId, boolean english) {
        String claimant = currentUserId == receiverId
                ? (english ? "You" : "你")
                : receiverName.isEmpty() ? (english ? "A friend" : "好友") : receiverName;
        if (english) {
            String owner = senderId == receiverId ? (currentUserId == senderId ? "your own" : "their own")
                    : currentUserId == senderId ? "your" : senderName.isEmpty() ? "a friend's" : senderName + "'s";
            return claimant + " claimed " + owner + " red packet";
        }
        String owner = senderId == receiverId ? "自己" : currentUserId == senderId ? "你"
                : senderName.isEmpty() ? "好友" : senderName;
        return claimant + "领取了" + owner + "的红包";
    }

    void bind(TextView view, int currentUserId, boolean english, Runnable openDetail) {
        String text = text(currentUserId, english);
        String action = english ? "red packet" : "红包";
        SpannableString value = new SpannableString(text);
        // The action word always ends the text, and lastIndexOf picks that last occurrence even if
        // a name also contains it.
        int start = text.lastIndexOf(action);
        value.setSpan(new ClickableSpan() {
            @Override public void onClick(View ignored) {
                openDetail.run();
            }

            @Override public void updateDrawState(TextPaint paint) {
                paint.setColor(0xffad803f);
                paint.setUnderlineText(false);
            }
        }, start, start + action.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(value);
        // LinkMovementMethod is what sends clicks to the ClickableSpan; the transparent highlight
        // hides the press highlight.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
    }
}
