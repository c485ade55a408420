/*
 * Freezes a product card's type, id, name, price and image URL at construction and, on every
 * click, hands them with the clicked view to the activity; price stays a String, so no number
 * parsing happens here.
 */
package com.belralix.chat;

import android.view.View;

/** Forwards a click on a product card in a chat to MainActivity.onProductCardClick. */
public final class ProductAddClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int type;
    public final String id;
    public final String name;
    public final String price;
    public final String imageUrl;

    public ProductAddClickListener(MainActivity activity, int type, String id, String name, String price, String imageUrl) {
        this.activity = activity;
        this.type = type;
        this.id = id;
        this.name = name;
        this.price = price;
        this.imageUrl = imageUrl;
    }

    @Override
    public final void onClick(View view) {
        activity.onProductCardClick(type, id, name, price, imageUrl, view);
    }
}
