/*
 * Keeps the composer input, reply bar, message list and scroll helper together with the chat's id,
 * name, avatar and peer id, and on each click passes all of them plus the clicked view to the
 * activity, which performs the send.
 */
package com.belralix.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Forwards a click on the chat window's send button to MainActivity.onChatSend. */
public final class ChatWindowSendClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final TextView replyBar;
    public final LinearLayout list;
    public final ChatMessageScroll scroll;
    public final String id;
    public final String name;
    public final String avatar;
    public final String peerId;

    /**
     * Only widget references are stored, so the listener holds no copy of the typed text and
     * whatever the input holds is left for onChatSend to read.
     */
    public ChatWindowSendClickListener(MainActivity activity, EditText input, TextView replyBar, LinearLayout list, ChatMessageScroll scroll, String id, String name, String avatar, String peerId) {
        this.activity = activity;
        this.input = input;
        this.replyBar = replyBar;
        this.list = list;
        this.scroll = scroll;
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.peerId = peerId;
    }

    @Override
    public final void onClick(View view) {
        activity.onChatSend(input, replyBar, list, scroll, id, name, avatar, peerId, view);
    }
}
