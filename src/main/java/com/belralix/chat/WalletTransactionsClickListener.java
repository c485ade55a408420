/*
 * Links one filter tab to the transactions screen's shared state and forwards each click, with the
 * view, to the activity.
 */
package com.belralix.chat;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Forwards a click on a filter tab of the wallet transactions to MainActivity.onTransactionsFilterClick.
 */
public final class WalletTransactionsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * filter, cursor and load are shared array references whose elements can be changed through
     * other holders, while selected is this tab's own fixed String.
     */
    public final String[] filter;
    public final String selected;
    public final LinearLayout tabs;
    public final String[] cursor;
    public final Runnable[] load;

    public WalletTransactionsClickListener(MainActivity activity, String[] filter, String selected, LinearLayout tabs, String[] cursor, Runnable[] load) {
        this.activity = activity;
        this.filter = filter;
        this.selected = selected;
        this.tabs = tabs;
        this.cursor = cursor;
        this.load = load;
    }

    @Override
    public final void onClick(View view) {
        activity.onTransactionsFilterClick(filter, selected, tabs, cursor, load, view);
    }
}
