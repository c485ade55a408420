package com.belralix.chat;

import android.view.View;
import android.widget.TextView;

/** Generated lambda bridge. */
public final class TransferDialogClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] labels;
    public final TextView title;
    public final TextView[] titles;
    public final Runnable[] runnables;

    /**
     * Both arrays are held by reference; changes to their elements after construction are seen on
     * click.
     */
    public TransferDialogClickListener(MainActivity activity, String[] labels, TextView title, TextView[] titles, Runnable[] runnables) {
        this.activity = activity;
        this.labels = labels;
        this.title = title;
        this.titles = titles;
        this.runnables = runnables;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view follows the captured values.
        activity._lambda$showTransferDialog$283$com_belralix_chat_MainActivity(labels, title, titles, runnables, view);
    }
}
