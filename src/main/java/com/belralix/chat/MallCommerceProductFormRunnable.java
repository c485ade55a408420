package com.belralix.chat;

import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds all thirteen arguments of MallCommerce.fillProductForm so filling the form can be deferred
 * to whatever runs this Runnable.
 */
public final class MallCommerceProductFormRunnable implements Runnable {
    public final MallCommerce commerce;
    public final JSONObject json;
    public final String[] names;
    public final String[] names1;
    public final Map map;
    public final String[] names2;
    public final String[] names3;
    public final EditText text;
    public final Switch toggle;
    public final ArrayList list;
    public final ArrayList list1;
    public final ArrayList list2;
    public final MallProductDraft draft;
    public final TextView view;

    public MallCommerceProductFormRunnable(MallCommerce commerce, JSONObject json, String[] names, String[] names1, Map map, String[] names2, String[] names3, EditText text, Switch toggle, ArrayList list, ArrayList list1, ArrayList list2, MallProductDraft draft, TextView view) {
        this.commerce = commerce;
        this.json = json;
        this.names = names;
        this.names1 = names1;
        this.map = map;
        this.names2 = names2;
        this.names3 = names3;
        this.text = text;
        this.toggle = toggle;
        this.list = list;
        this.list1 = list1;
        this.list2 = list2;
        this.draft = draft;
        this.view = view;
    }

    @Override
    public void run() {
        // The three lists and the four name arrays share types, so swapping any two still
        // compiles. Keep this order matching fillProductForm's parameters.
        commerce.fillProductForm(json, names, names1, map, names2, names3, text, toggle, list, list1, list2, draft, view);
    }
}
