/*
 * Turns a click on the product form into one MallCommerce.onProductFormClick call. Every argument
 * except the clicked view is fixed at construction: the session and epoch, the source JSON, the
 * widgets, lists, arrays, input map and update flag. The widgets, lists, arrays and map are held
 * by reference, so their contents are read when the click arrives, not when the listener is made.
 */
package com.belralix.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public final class MallCommerceProductFormClickListener implements View.OnClickListener {
    public final MallCommerce commerce;
    public final MallSession session;
    public final long epoch;
    public final JSONObject source;
    public final String[] type;
    public final String[] category;
    public final Switch appointment;
    public final ArrayList images;
    public final ArrayList detail;
    public final ArrayList skus;
    public final String[] fields;
    public final String[] video;
    public final Map inputs;
    public final EditText group;
    /**
     * Fixed per listener, so one instance passes the same update value on every click.
     */
    public final boolean update;

    public MallCommerceProductFormClickListener(MallCommerce commerce, MallSession session, long epoch, JSONObject source, String[] type, String[] category, Switch appointment, ArrayList images, ArrayList detail, ArrayList skus, String[] fields, String[] video, Map inputs, EditText group, boolean update) {
        this.commerce = commerce;
        this.session = session;
        this.epoch = epoch;
        this.source = source;
        this.type = type;
        this.category = category;
        this.appointment = appointment;
        this.images = images;
        this.detail = detail;
        this.skus = skus;
        this.fields = fields;
        this.video = video;
        this.inputs = inputs;
        this.group = group;
        this.update = update;
    }

    @Override
    public void onClick(View clickedView) {
        commerce.onProductFormClick(session, epoch, source, type, category, appointment, images, detail, skus, fields, video, inputs, group, update, clickedView);
    }
}
