/*
 * Routes a click on a media item to MallCommerce.onMediaEditorClick, with the anchor, position,
 * cover flag, image list and path fixed at creation, plus the clicked view.
 */
package com.belralix.chat;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public final class MallCommerceMediaClickListener implements View.OnClickListener {
    public final MallCommerce commerce;
    public final TextView anchor;
    public final int index;
    public final boolean isCover;
    public final ArrayList images;
    public final String path;
    /**
     * Only the array is stored, so a Runnable placed in it after this listener is built is still
     * what onMediaEditorClick receives.
     */
    public final Runnable[] renderHolder;

    public MallCommerceMediaClickListener(MallCommerce commerce, TextView anchor, int index, boolean isCover, ArrayList images, String path, Runnable[] renderHolder) {
        this.commerce = commerce;
        this.anchor = anchor;
        this.index = index;
        this.isCover = isCover;
        this.images = images;
        this.path = path;
        this.renderHolder = renderHolder;
    }

    @Override
    public void onClick(View clickedView) {
        commerce.onMediaEditorClick(anchor, index, isCover, images, path, renderHolder, clickedView);
    }
}
