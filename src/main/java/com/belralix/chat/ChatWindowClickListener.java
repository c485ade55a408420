/*
 * Captures a conversation's type, id, name, avatar, peer id and extra1 when built, then on each
 * click passes those same values plus the clicked view to the activity, which does all the
 * handling.
 */
package com.belralix.chat;

import android.view.View;

/** Forwards a click on the chat window's title to MainActivity.onChatHeaderClick. */
public final class ChatWindowClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int type;
    public final String id;
    public final String name;
    public final String avatar;
    public final String peerId;
    public final String extra1;

    public ChatWindowClickListener(MainActivity activity, int type, String id, String name, String avatar, String peerId, String extra1) {
        this.activity = activity;
        this.type = type;
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.peerId = peerId;
        this.extra1 = extra1;
    }

    @Override
    public final void onClick(View view) {
        // The fields are final, so every click reports the values fixed at construction.
        activity.onChatHeaderClick(type, id, name, avatar, peerId, extra1, view);
    }
}
