package com.belralix.chat;

import android.view.View;

/** Generated lambda bridge. */
public final class ProductAddClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int type;
    public final String id;
    public final String name;
    public final String price;
    public final String extra;

    /**
     * Price is kept as the string it was given; nothing is parsed here.
     */
    public ProductAddClickListener(MainActivity activity, int type, String id, String name, String price, String extra) {
        this.activity = activity;
        this.type = type;
        this.id = id;
        this.name = name;
        this.price = price;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last.
        activity._lambda$addProduct$238$com_belralix_chat_MainActivity(type, id, name, price, extra, view);
    }
}
