/*
 * Wraps one MallCommerce.applyDetailBuy call as a Runnable, so the buy action, product and its two
 * TextViews can be posted and applied later on whichever thread calls run().
 */
package com.belralix.chat;

import android.widget.TextView;

import org.json.JSONObject;

public final class MallCommerceBuyRunnable implements Runnable {
    public final MallCommerce commerce;
    public final MallCommerce.Buy buy;
    public final JSONObject product;
    public final TextView price;
    /**
     * Only the array reference is stored, so an element replaced after construction is what
     * applyDetailBuy receives.
     */
    public final JSONObject[] valuation;
    public final TextView reference;

    public MallCommerceBuyRunnable(MallCommerce commerce, MallCommerce.Buy buy, JSONObject product, TextView price, JSONObject[] valuation, TextView reference) {
        this.commerce = commerce;
        this.buy = buy;
        this.product = product;
        this.price = price;
        this.valuation = valuation;
        this.reference = reference;
    }

    @Override
    public void run() {
        commerce.applyDetailBuy(buy, product, price, valuation, reference);
    }
}
