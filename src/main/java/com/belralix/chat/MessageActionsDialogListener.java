package com.belralix.chat;

import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

/** Generated lambda bridge. */
public final class MessageActionsDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ArrayList list;
    public final JSONObject object;
    public final int position;
    public final String text;
    public final String text1;
    public final int type;
    public final int type1;
    public final View view;

    /**
     * The list is held by reference, so items added or removed before the click are seen by the
     * handler.
     */
    public MessageActionsDialogListener(MainActivity activity, ArrayList list, JSONObject object, int position, String text, String text1, int type, int type1, View view) {
        this.activity = activity;
        this.list = list;
        this.object = object;
        this.position = position;
        this.text = text;
        this.text1 = text1;
        this.type = type;
        this.type1 = type1;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and the index of the chosen item are added after the captured values.
        activity._lambda$showMessageActions$144$com_belralix_chat_MainActivity(list, object, position, text, text1, type, type1, view, dialogInterface, i);
    }
}
