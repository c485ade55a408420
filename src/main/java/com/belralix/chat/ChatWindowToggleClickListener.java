package com.belralix.chat;

import android.view.View;

/** Generated lambda bridge. */
public final class ChatWindowToggleClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean enabled;
    public final String id;
    public final String name;
    public final String avatar;
    public final String extra;
    public final String extra1;

    /**
     * The flag is captured here, so each click acts on that value even if the state changes later.
     */
    public ChatWindowToggleClickListener(MainActivity activity, boolean enabled, String id, String name, String avatar, String extra, String extra1) {
        this.activity = activity;
        this.enabled = enabled;
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.extra = extra;
        this.extra1 = extra1;
    }

    @Override
    public final void onClick(View view) {
        // The flag comes first, then the chat values and the clicked view.
        activity._lambda$openChatWindow$88$com_belralix_chat_MainActivity(enabled, id, name, avatar, extra, extra1, view);
    }
}
