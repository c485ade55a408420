package com.belralix.chat;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/** Generated lambda bridge. */
public final class FriendProfileClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean enabled;
    public final String id;
    public final TextView title;
    public final JSONObject object;
    public final int position;
    public final String name;
    public final String avatar;

    /**
     * The JSON object is shared by reference, so edits to it before the click are seen; the flag
     * and position are fixed here.
     */
    public FriendProfileClickListener(MainActivity activity, boolean enabled, String id, TextView title, JSONObject object, int position, String name, String avatar) {
        this.activity = activity;
        this.enabled = enabled;
        this.id = id;
        this.title = title;
        this.object = object;
        this.position = position;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last.
        activity._lambda$openFriendProfilePage$67$com_belralix_chat_MainActivity(enabled, id, title, object, position, name, avatar, view);
    }
}
