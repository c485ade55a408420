package com.belralix.chat;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Forwards a click to MallCommerce.onMerchantProductClick with the anchor, product, review status
 * and page fixed at creation, plus the clicked view.
 */
public final class MallCommerceMerchantClickListener implements View.OnClickListener {
    public final MallCommerce commerce;
    public final TextView anchor;
    public final JSONObject product;
    public final String reviewStatus;
    public final int page;

    public MallCommerceMerchantClickListener(MallCommerce commerce, TextView anchor, JSONObject product, String reviewStatus, int page) {
        this.commerce = commerce;
        this.anchor = anchor;
        this.product = product;
        this.reviewStatus = reviewStatus;
        this.page = page;
    }

    @Override
    public void onClick(View clickedView) {
        commerce.onMerchantProductClick(anchor, product, reviewStatus, page, clickedView);
    }
}
