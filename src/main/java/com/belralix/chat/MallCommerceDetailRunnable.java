/*
 * Defers one MallCommerce.fillDetailLayout call as a Runnable, capturing the tab panel, tab views,
 * product and three strings at construction and passing them unchanged when run() executes.
 */
package com.belralix.chat;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class MallCommerceDetailRunnable implements Runnable {
    public final MallCommerce commerce;
    public final LinearLayout tabPanel;
    /**
     * The array is shared by reference, so fillDetailLayout sees whatever index it holds when
     * run() executes, and any write it makes is visible to other holders of the same array.
     */
    public final int[] currentTab;
    public final TextView[] tabViews;
    public final JSONObject product;
    public final String type;
    public final String promise;
    public final String shipping;

    public MallCommerceDetailRunnable(MallCommerce commerce, LinearLayout tabPanel, int[] currentTab, TextView[] tabViews, JSONObject product, String type, String promise, String shipping) {
        this.commerce = commerce;
        this.tabPanel = tabPanel;
        this.currentTab = currentTab;
        this.tabViews = tabViews;
        this.product = product;
        this.type = type;
        this.promise = promise;
        this.shipping = shipping;
    }

    @Override
    public void run() {
        commerce.fillDetailLayout(tabPanel, currentTab, tabViews, product, type, promise, shipping);
    }
}
