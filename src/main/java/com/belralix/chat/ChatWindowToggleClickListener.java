/*
 * Stores a boolean state, the chat's id, name and avatar, and a scope and flag string, then on
 * each click forwards them with the view to the activity, leaving all toggle logic there.
 */
package com.belralix.chat;

import android.view.View;

/** Forwards a click on the chat window's pin or mute row to MainActivity.onChatSettingToggle. */
public final class ChatWindowToggleClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Captured once at construction and never updated here, so it reflects the state when the
     * listener was made, not the state after a click.
     */
    public final boolean enabled;
    public final String id;
    public final String name;
    public final String avatar;
    public final String scope;
    public final String flag;

    public ChatWindowToggleClickListener(MainActivity activity, boolean enabled, String id, String name, String avatar, String scope, String flag) {
        this.activity = activity;
        this.enabled = enabled;
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.scope = scope;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        activity.onChatSettingToggle(enabled, id, name, avatar, scope, flag, view);
    }
}
