package com.belralix.chat;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Captures every argument of MallCommerce.fillDetailLayout so the call can be posted and run
 * later. The array and JSON references are stored as given, so changes made before run() are seen.
 */
public final class MallCommerceDetailRunnable implements Runnable {
    public final MallCommerce commerce;
    public final LinearLayout layout;
    public final int[] counts;
    public final TextView[] views;
    public final JSONObject json;
    public final String text;
    public final String text1;
    public final String text2;

    public MallCommerceDetailRunnable(MallCommerce commerce, LinearLayout layout, int[] counts, TextView[] views, JSONObject json, String text, String text1, String text2) {
        this.commerce = commerce;
        this.layout = layout;
        this.counts = counts;
        this.views = views;
        this.json = json;
        this.text = text;
        this.text1 = text1;
        this.text2 = text2;
    }

    @Override
    public void run() {
        commerce.fillDetailLayout(layout, counts, views, json, text, text1, text2);
    }
}
