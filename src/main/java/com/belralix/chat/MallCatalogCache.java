/*
 * Serves catalog GET requests through a small static cache that can answer before the network
 * does: a young entry is returned alone, an older one is shown and then refetched, and a miss or
 * expired entry goes to the network. Map and generation are read and written only under the class
 * lock, and clear bumps the generation so in-flight responses are not stored.
 */
package com.belralix.chat;

import android.content.Context;
import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MallCatalogCache {

    private static final long MAX_AGE = 120_000;

    private static final long REFRESH_AFTER = 15_000;

    /**
     * Insertion ordered; re-putting an existing key keeps its place, so eviction removes the key
     * inserted first.
     */
    private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>();
    private static long generation;

    static synchronized void clear() {
        CACHE.clear();
        generation++;
    }

    static void get(
            final Context context,
            final String path,
            final Map<String, String> params,
            final ApiClient.Callback callback
    ) {
        // Joins base URL, language, token, path and params sorted by name, so caches differ per
        // account and locale, param order never matters, and null params count as empty.
        final String key = ApiClient.baseUrl(context) + "|"
                + ApiClient.language(context) + "|"
                + ApiClient.token(context) + "|"
                + path + "|"
                + new TreeMap<>(params == null ? Collections.<String, String>emptyMap() : params);
        final long current;
        Entry entry;
        synchronized (MallCatalogCache.class) {
            entry = CACHE.get(key);
            current = generation;
        }
        boolean cached = false;
        if (entry != null
                && SystemClock.elapsedRealtime() - entry.time < MAX_AGE) {
            try {
                callback.onSuccess(entry.json.startsWith("[")
                        ? new JSONArray(entry.json)
                        : new JSONObject(entry.json));
                cached = true;
            } catch (JSONException ignored) {
            }
        }
        // Example: an entry stored 10 s ago is shown with no fetch; at 60 s it is shown and
        // refetched; at 130 s it is skipped and only the network result reaches the callback.
        if (cached && SystemClock.elapsedRealtime() - entry.time < REFRESH_AFTER) {
            return;
        }
        final boolean wasDisplayed = cached;
        final String previous = cached ? entry.json : null;
        ApiClient.get(context, path, params, new ApiClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data instanceof JSONArray || data instanceof JSONObject) {
                    synchronized (MallCatalogCache.class) {
                        // Only store if the cache was not cleared meanwhile.
                        if (current == generation) {
                            CACHE.put(key, new Entry(data));
                            while (CACHE.size() > 20) {
                                CACHE.remove(CACHE.keySet().iterator().next());
                            }
                        }
                    }
                }
                // The callback fires again only when the new JSON text differs from the text
                // already shown.
                if (previous == null || !previous.equals(String.valueOf(data))) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(String message) {
                // A failed refresh stays silent when cached data was already shown.
                if (!wasDisplayed) {
                    callback.onError(message);
                }
            }
        });
    }

    private static final class Entry {
        final String json;
        final long time;
        Entry(Object data) {
            this.json = data.toString();
            this.time = SystemClock.elapsedRealtime();
        }
    }
}
