package com.belralix.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Binds a product form's state to a click. Every press calls MallCommerce.onProductFormClick with
 * the same captured references plus the clicked view.
 */
public final class MallCommerceProductFormClickListener implements View.OnClickListener {
    public final MallCommerce commerce;
    public final MallSession session;
    public final long id;
    public final JSONObject json;
    public final String[] names;
    public final String[] names1;
    public final Switch toggle;
    public final ArrayList list;
    public final ArrayList list1;
    public final ArrayList list2;
    public final String[] names2;
    public final String[] names3;
    public final Map map;
    public final EditText text;
    /**
     * Copied once at construction, so later state changes elsewhere do not update it.
     */
    public final boolean enabled;

    public MallCommerceProductFormClickListener(MallCommerce commerce, MallSession session, long id, JSONObject json, String[] names, String[] names1, Switch toggle, ArrayList list, ArrayList list1, ArrayList list2, String[] names2, String[] names3, Map map, EditText text, boolean enabled) {
        this.commerce = commerce;
        this.session = session;
        this.id = id;
        this.json = json;
        this.names = names;
        this.names1 = names1;
        this.toggle = toggle;
        this.list = list;
        this.list1 = list1;
        this.list2 = list2;
        this.names2 = names2;
        this.names3 = names3;
        this.map = map;
        this.text = text;
        this.enabled = enabled;
    }

    @Override
    public void onClick(View clickedView) {
        // The EditText sits after the map and the flag before the view, unlike in saveProductForm.
        // Keep same-typed arguments in order.
        commerce.onProductFormClick(session, id, json, names, names1, toggle, list, list1, list2, names2, names3, map, text, enabled, clickedView);
    }
}
