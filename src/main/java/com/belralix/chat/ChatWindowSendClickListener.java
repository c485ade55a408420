package com.belralix.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Generated lambda bridge. */
public final class ChatWindowSendClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final TextView title;
    public final LinearLayout layout;
    public final ChatMessageScroll scroll;
    public final String id;
    public final String name;
    public final String avatar;
    public final String extra;

    /**
     * Holds the views rather than their text, so the handler reads the input as it is at click
     * time.
     */
    public ChatWindowSendClickListener(MainActivity activity, EditText input, TextView title, LinearLayout layout, ChatMessageScroll scroll, String id, String name, String avatar, String extra) {
        this.activity = activity;
        this.input = input;
        this.title = title;
        this.layout = layout;
        this.scroll = scroll;
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match the activity method; swapping two String values still compiles
        // but passes wrong data.
        activity._lambda$openChatWindow$100$com_belralix_chat_MainActivity(input, title, layout, scroll, id, name, avatar, extra, view);
    }
}
