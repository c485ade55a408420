package com.belralix.chat;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Forwards a click to MallCommerce.onMerchantProductClick with the target, JSON, text and index
 * fixed at creation, plus the clicked view.
 */
public final class MallCommerceMerchantClickListener implements View.OnClickListener {
    public final MallCommerce commerce;
    public final TextView target;
    public final JSONObject json;
    public final String text;
    public final int index;

    public MallCommerceMerchantClickListener(MallCommerce commerce, TextView target, JSONObject json, String text, int index) {
        this.commerce = commerce;
        this.target = target;
        this.json = json;
        this.text = text;
        this.index = index;
    }

    @Override
    public void onClick(View clickedView) {
        commerce.onMerchantProductClick(target, json, text, index, clickedView);
    }
}
