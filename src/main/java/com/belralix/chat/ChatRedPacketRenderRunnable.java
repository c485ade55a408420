/*
 * Holds the values of one claim notice so that each later run hands the same activity, type, id,
 * name and notice to the activity; the class keeps no other state and does no work of its own.
 */
package com.belralix.chat;

/** Runs MainActivity.onRedPacketNoticeClick when the red packet in a claim notice is tapped. */
public final class ChatRedPacketRenderRunnable implements Runnable {
    public final MainActivity activity;
    public final int type;
    public final String id;
    public final String name;
    public final ChatRedPacketNotice notice;

    public ChatRedPacketRenderRunnable(MainActivity activity, int type, String id, String name, ChatRedPacketNotice notice) {
        this.activity = activity;
        this.type = type;
        this.id = id;
        this.name = name;
        this.notice = notice;
    }

    @Override
    public final void run() {
        activity.onRedPacketNoticeClick(type, id, name, notice);
    }
}
