package com.belralix.chat;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * Defers MallCommerce.applyDetailBuy with fixed arguments so it can be posted as a Runnable. All
 * references are stored as given, without copying.
 */
public final class MallCommerceBuyRunnable implements Runnable {
    public final MallCommerce commerce;
    public final MallCommerce.Buy buy;
    public final JSONObject json;
    public final TextView view;
    public final JSONObject[] jsons;
    public final TextView otherView;

    public MallCommerceBuyRunnable(MallCommerce commerce, MallCommerce.Buy buy, JSONObject json, TextView view, JSONObject[] jsons, TextView otherView) {
        this.commerce = commerce;
        this.buy = buy;
        this.json = json;
        this.view = view;
        this.jsons = jsons;
        this.otherView = otherView;
    }

    @Override
    public void run() {
        commerce.applyDetailBuy(buy, json, view, jsons, otherView);
    }
}
