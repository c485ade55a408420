package com.belralix.chat;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Generated lambda bridge. */
public final class GroupMembersDialogRunnable implements Runnable {
    public final MainActivity activity;
    public final int[] ids;
    public final int index;
    public final EditText input;
    public final AlertDialog dialog;
    public final LinearLayout layout;
    public final Runnable[] runnables;

    /**
     * The arrays are shared by reference, so entries set after construction, including a slot for
     * this task, are visible when it runs.
     */
    public GroupMembersDialogRunnable(MainActivity activity, int[] ids, int index, EditText input, AlertDialog dialog, LinearLayout layout, Runnable[] runnables) {
        this.activity = activity;
        this.ids = ids;
        this.index = index;
        this.input = input;
        this.dialog = dialog;
        this.layout = layout;
        this.runnables = runnables;
    }

    @Override
    public final void run() {
        // Runs on whatever thread executes this task; no thread is chosen here.
        activity._lambda$showGroupMembersDialog$376$com_belralix_chat_MainActivity(ids, index, input, dialog, layout, runnables);
    }
}
