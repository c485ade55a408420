/*
 * Captures one row's conversation values and its position at construction, then hands them with
 * the clicked view to the activity on every click; the listener itself keeps no mutable state.
 */
package com.belralix.chat;

import android.view.View;

/**
 * Forwards a click on a row of the conversation detail to MainActivity.onConversationDetailClick.
 */
public final class ConversationDetailClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String id;
    public final int type;
    public final String name;
    public final String avatar;
    public final String peerId;
    public final String extra1;
    /**
     * Fixed at construction, so if rows are inserted or removed later this still reports the index
     * the row had when the listener was built.
     */
    public final int position;

    public ConversationDetailClickListener(MainActivity activity, String id, int type, String name, String avatar, String peerId, String extra1, int position) {
        this.activity = activity;
        this.id = id;
        this.type = type;
        this.name = name;
        this.avatar = avatar;
        this.peerId = peerId;
        this.extra1 = extra1;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        activity.onConversationDetailClick(id, type, name, avatar, peerId, extra1, position, view);
    }
}
