/*
 * Wraps one MallCommerce.saveProductForm call in a Runnable so a save can be posted or scheduled
 * instead of made in place. Construction only stores its values; run() hands them over in the
 * order saveProductForm takes, with session and epoch first and the form widgets, lists, arrays
 * and input map after.
 */
package com.belralix.chat;

import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Defers MallCommerce.saveProductForm for one session and page epoch. The EditText, Switch and
 * lists are held by reference, so whatever they contain when run() executes is what gets passed.
 */
public final class MallCommerceProductFormSaveRunnable implements Runnable {
    public final MallCommerce commerce;
    public final MallSession session;
    /**
     * Captured once as a primitive, so the runnable passes this same number however late run()
     * executes.
     */
    public final long epoch;
    public final JSONObject source;
    public final String[] type;
    public final String[] category;
    public final EditText group;
    public final Switch appointment;
    public final ArrayList images;
    public final ArrayList detail;
    public final ArrayList skus;
    public final String[] fields;
    public final String[] video;
    public final Map inputs;

    public MallCommerceProductFormSaveRunnable(MallCommerce commerce, MallSession session, long epoch, JSONObject source, String[] type, String[] category, EditText group, Switch appointment, ArrayList images, ArrayList detail, ArrayList skus, String[] fields, String[] video, Map inputs) {
        this.commerce = commerce;
        this.session = session;
        this.epoch = epoch;
        this.source = source;
        this.type = type;
        this.category = category;
        this.group = group;
        this.appointment = appointment;
        this.images = images;
        this.detail = detail;
        this.skus = skus;
        this.fields = fields;
        this.video = video;
        this.inputs = inputs;
    }

    @Override
    public void run() {
        // Unlike the click listener, no update flag or clicked view is passed.
        commerce.saveProductForm(session, epoch, source, type, category, group, appointment, images, detail, skus, fields, video, inputs);
    }
}
