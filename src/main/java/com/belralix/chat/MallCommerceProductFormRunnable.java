/*
 * Defers MallCommerce.fillProductForm as a Runnable carrying the source JSON, the form's widgets,
 * its image, detail and sku lists, a draft and a status TextView. Construction copies nothing, so
 * fillProductForm works on the same EditText, Switch, lists, map and arrays the caller holds, and
 * any changes it makes to them are visible to the caller.
 */
package com.belralix.chat;

import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public final class MallCommerceProductFormRunnable implements Runnable {
    public final MallCommerce commerce;
    public final JSONObject source;
    public final String[] fields;
    public final String[] video;
    public final Map inputs;
    public final String[] type;
    public final String[] category;
    public final EditText group;
    public final Switch appointment;
    public final ArrayList images;
    public final ArrayList detail;
    public final ArrayList skus;
    /**
     * Passed straight through; unlike the save runnable and the click listener, no session or
     * epoch is carried here.
     */
    public final MallProductDraft draft;
    public final TextView status;

    public MallCommerceProductFormRunnable(MallCommerce commerce, JSONObject source, String[] fields, String[] video, Map inputs, String[] type, String[] category, EditText group, Switch appointment, ArrayList images, ArrayList detail, ArrayList skus, MallProductDraft draft, TextView status) {
        this.commerce = commerce;
        this.source = source;
        this.fields = fields;
        this.video = video;
        this.inputs = inputs;
        this.type = type;
        this.category = category;
        this.group = group;
        this.appointment = appointment;
        this.images = images;
        this.detail = detail;
        this.skus = skus;
        this.draft = draft;
        this.status = status;
    }

    @Override
    public void run() {
        commerce.fillProductForm(source, fields, video, inputs, type, category, group, appointment, images, detail, skus, draft, status);
    }
}
