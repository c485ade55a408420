/*
 * Packages the members dialog, its search input and layout with shared arrays so that a single run
 * call asks the activity to reload the member list with exactly these objects.
 */
package com.belralix.chat;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Runs one reload of the group members dialog through MainActivity.loadGroupMembers. */
public final class GroupMembersDialogRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * ids and runnables are shared array references, so element changes made elsewhere are visible
     * at run time, whereas generation is an int copied at construction and cannot change.
     */
    public final int[] ids;
    public final int generation;
    public final EditText input;
    public final AlertDialog dialog;
    public final LinearLayout layout;
    public final Runnable[] runnables;

    public GroupMembersDialogRunnable(MainActivity activity, int[] ids, int generation, EditText input, AlertDialog dialog, LinearLayout layout, Runnable[] runnables) {
        this.activity = activity;
        this.ids = ids;
        this.generation = generation;
        this.input = input;
        this.dialog = dialog;
        this.layout = layout;
        this.runnables = runnables;
    }

    @Override
    public final void run() {
        activity.loadGroupMembers(ids, generation, input, dialog, layout, runnables);
    }
}
