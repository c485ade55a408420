package com.belralix.chat;

import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Defers MallCommerce.saveProductForm for one session and id. The EditText, Switch and lists are
 * held by reference, so whatever they contain when run() executes is what gets passed.
 */
public final class MallCommerceProductFormSaveRunnable implements Runnable {
    public final MallCommerce commerce;
    public final MallSession session;
    public final long id;
    public final JSONObject json;
    public final String[] names;
    public final String[] names1;
    public final EditText text;
    public final Switch toggle;
    public final ArrayList list;
    public final ArrayList list1;
    public final ArrayList list2;
    public final String[] names2;
    public final String[] names3;
    public final Map map;

    public MallCommerceProductFormSaveRunnable(MallCommerce commerce, MallSession session, long id, JSONObject json, String[] names, String[] names1, EditText text, Switch toggle, ArrayList list, ArrayList list1, ArrayList list2, String[] names2, String[] names3, Map map) {
        this.commerce = commerce;
        this.session = session;
        this.id = id;
        this.json = json;
        this.names = names;
        this.names1 = names1;
        this.text = text;
        this.toggle = toggle;
        this.list = list;
        this.list1 = list1;
        this.list2 = list2;
        this.names2 = names2;
        this.names3 = names3;
        this.map = map;
    }

    @Override
    public void run() {
        // The map comes last here, unlike in MallCommerceProductFormRunnable. Swapped same-typed
        // arguments would still compile.
        commerce.saveProductForm(session, id, json, names, names1, text, toggle, list, list1, list2, names2, names3, map);
    }
}
