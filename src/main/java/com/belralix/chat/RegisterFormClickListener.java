/*
 * Holds the register form's username, email, code, password and confirm inputs plus the status and
 * submit views, and on click passes them with the view to the activity, which does all reading of
 * the fields.
 */
package com.belralix.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** Forwards a click on the register form's submit button to MainActivity.onRegisterSubmit. */
public final class RegisterFormClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText username;
    public final EditText email;
    public final EditText code;
    public final EditText password;
    public final TextView status;
    public final TextView submit;
    public final EditText confirm;

    /**
     * Mind the argument order: confirm comes last, after status and submit, both here and in the
     * onRegisterSubmit call, so callers must pass the fields in exactly this order.
     */
    public RegisterFormClickListener(MainActivity activity, EditText username, EditText email, EditText code, EditText password, TextView status, TextView submit, EditText confirm) {
        this.activity = activity;
        this.username = username;
        this.email = email;
        this.code = code;
        this.password = password;
        this.status = status;
        this.submit = submit;
        this.confirm = confirm;
    }

    @Override
    public final void onClick(View view) {
        activity.onRegisterSubmit(username, email, code, password, status, submit, confirm, view);
    }
}
