/*
 * Ties the friend's JSON record, the remark row view, a boolean and a list position to one
 * listener, and on each click forwards them all with the clicked view to the activity.
 */
package com.belralix.chat;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/** Forwards a click on the friend profile's remark row to MainActivity.onRemarkClick. */
public final class FriendProfileClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean enabled;
    public final String id;
    public final TextView remarkRow;
    /**
     * Held by reference, not copied, so any change made to this JSONObject after construction is
     * what onRemarkClick receives.
     */
    public final JSONObject friend;
    public final int position;
    public final String name;
    public final String avatar;

    public FriendProfileClickListener(MainActivity activity, boolean enabled, String id, TextView remarkRow, JSONObject friend, int position, String name, String avatar) {
        this.activity = activity;
        this.enabled = enabled;
        this.id = id;
        this.remarkRow = remarkRow;
        this.friend = friend;
        this.position = position;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public final void onClick(View view) {
        activity.onRemarkClick(enabled, id, remarkRow, friend, position, name, avatar, view);
    }
}
