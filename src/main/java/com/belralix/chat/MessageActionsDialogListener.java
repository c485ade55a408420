/*
 * Captures the message, its position, text, sender, type, conversation id and anchor view with the
 * offered actions, then on each dialog choice passes all of them plus the dialog and chosen index
 * to the activity.
 */
package com.belralix.chat;

import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

/** Forwards the action chosen for a message to MainActivity.onMessageAction. */
public final class MessageActionsDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * Raw list shared by reference; i in onClick is the chosen dialog item's position, and how it
     * maps onto this list is decided in onMessageAction.
     */
    public final ArrayList actions;
    public final JSONObject message;
    public final int position;
    public final String text;
    public final String sender;
    public final int type;
    public final int conversationId;
    public final View view;

    public MessageActionsDialogListener(MainActivity activity, ArrayList actions, JSONObject message, int position, String text, String sender, int type, int conversationId, View view) {
        this.activity = activity;
        this.actions = actions;
        this.message = message;
        this.position = position;
        this.text = text;
        this.sender = sender;
        this.type = type;
        this.conversationId = conversationId;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.onMessageAction(actions, message, position, text, sender, type, conversationId, view, dialogInterface, i);
    }
}
