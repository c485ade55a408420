/*
 * Binds one set of composer widgets to a single listener; each click hands every widget plus the
 * clicked view to the activity, and the view is the only argument that can differ between clicks
 * on the same instance.
 */
package com.belralix.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Forwards a click on the composer's voice, "+" or keyboard button to MainActivity.onComposerToggle.
 */
public final class ChatWindowPanelClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final TextView hold;
    public final ImageView voice;
    public final TextView send;
    public final ImageView plus;
    public final LinearLayout panel;
    public final ImageView keyboard;

    /**
     * The constructor only stores references to the widgets; it does not read, change or check
     * them, so null arguments reach onComposerToggle as they are.
     */
    public ChatWindowPanelClickListener(MainActivity activity, EditText input, TextView hold, ImageView voice, TextView send, ImageView plus, LinearLayout panel, ImageView keyboard) {
        this.activity = activity;
        this.input = input;
        this.hold = hold;
        this.voice = voice;
        this.send = send;
        this.plus = plus;
        this.panel = panel;
        this.keyboard = keyboard;
    }

    @Override
    public final void onClick(View view) {
        activity.onComposerToggle(input, hold, voice, send, plus, panel, keyboard, view);
    }
}
