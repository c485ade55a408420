/*
 * Keeps one JSON product draft per server, user and product in a private SharedPreferences file.
 * The key uses the product's id, else its draft_id, else "new", and load, save and clear all act
 * on that single key.
 */
package com.belralix.chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class MallProductDraft {

    private final SharedPreferences store;
    private final String key;

    MallProductDraft(Context context, String server, int userId, JSONObject product) {
        store = context.getSharedPreferences("mall-product-local-v1", Context.MODE_PRIVATE);
        String item = product.optInt("id") > 0 ? "product:" + product.optInt("id")
                : product.optInt("draft_id") > 0 ? "draft:" + product.optInt("draft_id")
                    : "new";
        // For example, id 0 with draft_id 5 gives a key ending in ":draft:5".
        key = server + ":" + userId + ":" + item;
    }

    JSONObject load() {
        try {
            String raw = store.getString(key, "");
            // Missing data and unparsable data both return null.
            return raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception ignored) { return null; }
    }

    void save(JSONObject draft) { store.edit().putString(key, draft.toString()).apply(); }

    /**
     * commit writes before returning, unlike the apply used in save.
     */
    void clear() { store.edit().remove(key).commit(); }
}
