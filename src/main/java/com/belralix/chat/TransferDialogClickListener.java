/*
 * Binds one asset option to shared dialog state and forwards each click, with its view, to the
 * activity.
 */
package com.belralix.chat;

import android.view.View;
import android.widget.TextView;

/**
 * Forwards a click on an asset option of the transfer dialog to MainActivity.onTransferAssetClick.
 */
public final class TransferDialogClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * asset, options and refresh are array references shared with whoever built the listener, so
     * an element written into them through one holder is seen by all others.
     */
    public final String[] asset;
    public final TextView amountLabel;
    public final TextView[] options;
    public final Runnable[] refresh;

    public TransferDialogClickListener(MainActivity activity, String[] asset, TextView amountLabel, TextView[] options, Runnable[] refresh) {
        this.activity = activity;
        this.asset = asset;
        this.amountLabel = amountLabel;
        this.options = options;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(View view) {
        activity.onTransferAssetClick(asset, amountLabel, options, refresh, view);
    }
}
