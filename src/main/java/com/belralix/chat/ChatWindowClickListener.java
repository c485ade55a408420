package com.belralix.chat;

import android.view.View;

/** Generated lambda bridge. */
public final class ChatWindowClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int type;
    public final String id;
    public final String name;
    public final String avatar;
    public final String extra;
    public final String extra1;

    /**
     * Every field is set once, so each click reuses the values known at construction.
     */
    public ChatWindowClickListener(MainActivity activity, int type, String id, String name, String avatar, String extra, String extra1) {
        this.activity = activity;
        this.type = type;
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.extra = extra;
        this.extra1 = extra1;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is added after the captured values.
        activity._lambda$openChatWindow$93$com_belralix_chat_MainActivity(type, id, name, avatar, extra, extra1, view);
    }
}
