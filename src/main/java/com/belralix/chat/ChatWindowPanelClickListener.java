package com.belralix.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Generated lambda bridge. */
public final class ChatWindowPanelClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final TextView title;
    public final ImageView icon;
    public final TextView subtitle;
    public final ImageView icon1;
    public final LinearLayout container;
    public final ImageView icon2;

    /**
     * The image and text views are kept as references, so the handler can change them in place on
     * each click.
     */
    public ChatWindowPanelClickListener(MainActivity activity, EditText input, TextView title, ImageView icon, TextView subtitle, ImageView icon1, LinearLayout container, ImageView icon2) {
        this.activity = activity;
        this.input = input;
        this.title = title;
        this.icon = icon;
        this.subtitle = subtitle;
        this.icon1 = icon1;
        this.container = container;
        this.icon2 = icon2;
    }

    @Override
    public final void onClick(View view) {
        // Several parameters share a type, so a misordered argument still compiles; keep this
        // order in step with the activity method.
        activity._lambda$openChatWindow$101$com_belralix_chat_MainActivity(input, title, icon, subtitle, icon1, container, icon2, view);
    }
}
