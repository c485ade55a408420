package com.belralix.chat;

import android.view.View;
import android.widget.LinearLayout;

/** Generated lambda bridge. */
public final class WalletTransactionsClickListener implements View.OnClickListener {
    /**
     * The activity reference is kept for as long as the view holding this listener keeps it.
     */
    public final MainActivity activity;
    public final String[] labels;
    public final String title;
    public final LinearLayout layout;
    public final String[] labels1;
    public final Runnable[] runnables;

    /**
     * Both arrays are stored by reference, so later writes to their elements are seen when the
     * click fires.
     */
    public WalletTransactionsClickListener(MainActivity activity, String[] labels, String title, LinearLayout layout, String[] labels1, Runnable[] runnables) {
        this.activity = activity;
        this.labels = labels;
        this.title = title;
        this.layout = layout;
        this.labels1 = labels1;
        this.runnables = runnables;
    }

    @Override
    public final void onClick(View view) {
        activity._lambda$openWalletTransactionsPage$268$com_belralix_chat_MainActivity(labels, title, layout, labels1, runnables, view);
    }
}
