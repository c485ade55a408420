package com.belralix.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** Generated lambda bridge. */
public final class RegisterFormClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final EditText input1;
    public final EditText input2;
    public final EditText input3;
    public final TextView title;
    public final TextView title1;
    public final EditText input4;

    /**
     * Keeps the input views themselves, so the values read on click are what the user has typed by
     * then.
     */
    public RegisterFormClickListener(MainActivity activity, EditText input, EditText input1, EditText input2, EditText input3, TextView title, TextView title1, EditText input4) {
        this.activity = activity;
        this.input = input;
        this.input1 = input1;
        this.input2 = input2;
        this.input3 = input3;
        this.title = title;
        this.title1 = title1;
        this.input4 = input4;
    }

    @Override
    public final void onClick(View view) {
        // Inputs and text views share types, so a swap still compiles; keep this order.
        activity._lambda$buildRegisterForm$16$com_belralix_chat_MainActivity(input, input1, input2, input3, title, title1, input4, view);
    }
}
