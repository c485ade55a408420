package com.belralix.chat;

import android.view.View;

/** Generated lambda bridge. */
public final class ConversationDetailClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String id;
    public final int type;
    public final String name;
    public final String avatar;
    public final String extra;
    public final String extra1;
    public final int position;

    /**
     * All values are fixed when the listener is built; a later change to the conversation is not
     * reflected unless a new listener is attached.
     */
    public ConversationDetailClickListener(MainActivity activity, String id, int type, String name, String avatar, String extra, String extra1, int position) {
        this.activity = activity;
        this.id = id;
        this.type = type;
        this.name = name;
        this.avatar = avatar;
        this.extra = extra;
        this.extra1 = extra1;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last.
        activity._lambda$openConversationDetail$345$com_belralix_chat_MainActivity(id, type, name, avatar, extra, extra1, position, view);
    }
}
