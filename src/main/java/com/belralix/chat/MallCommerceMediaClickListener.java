package com.belralix.chat;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Routes a click to MallCommerce.onMediaEditorClick. The list and the runnable array are shared
 * references, so changes made to them are visible to whoever created this listener.
 */
public final class MallCommerceMediaClickListener implements View.OnClickListener {
    public final MallCommerce commerce;
    public final TextView target;
    public final int index;
    public final boolean enabled;
    public final ArrayList list;
    public final String text;
    public final Runnable[] runnables;

    public MallCommerceMediaClickListener(MallCommerce commerce, TextView target, int index, boolean enabled, ArrayList list, String text, Runnable[] runnables) {
        this.commerce = commerce;
        this.target = target;
        this.index = index;
        this.enabled = enabled;
        this.list = list;
        this.text = text;
        this.runnables = runnables;
    }

    @Override
    public void onClick(View clickedView) {
        commerce.onMediaEditorClick(target, index, enabled, list, text, runnables, clickedView);
    }
}
