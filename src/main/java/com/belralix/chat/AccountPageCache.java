/*
 * Serves four read-only account views from a snapshot kept in shared preferences, then refreshes
 * them through ApiClient. A stored copy up to a day old is handed to the callback first, and if it
 * is young enough and no refresh is asked for, no request is made. A shared revision counter,
 * bumped by invalidate, lets a reply that arrives after a wipe be refused instead of rewriting the
 * cleared store. The Notice tells whether the shown data is stale and carries any error text.
 */
package com.belralix.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountPageCache {
    private static final String PREFS = "spx_account_pages_v1";
    /**
     * 24 hours in milliseconds; older snapshots are never shown.
     */
    private static final long MAX_AGE_MS = 86_400_000L;
    /**
     * Incremented by every invalidate and touched only under the class lock, so a request can tell
     * whether the store was wiped while it was in flight.
     */
    private static long revision;

    interface Notice { void state(boolean stale, String message); }

    private AccountPageCache() {}

    static void get(Context context, int userId, String action, boolean refresh, ApiClient.Callback callback, Notice notice) {
        // Only these four actions are cached; any other throws, so arbitrary responses are never
        // stored here.
        if (!Arrays.asList("wallet","wallet.binding","staking","staking.plans").contains(action))
            throw new IllegalArgumentException("Not a display snapshot");
        ApiClient.SessionStamp s = new ApiClient.SessionStamp(context);
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Joining the hashed account scope, the language and the action means the same action for
        // another server, user or language never shares a snapshot.
        String key = AccountScope.id(s.server, userId) + "|" + ApiClient.language(context) + "|" + action;
        long issued;
        synchronized (AccountPageCache.class) { issued = revision; }
        // A missing timestamp reads as 0, which makes the age the whole epoch time and so past
        // MAX_AGE_MS; a negative age from a clock set back also discards the snapshot.
        long age = System.currentTimeMillis() - p.getLong(key + ".time", 0);
        String raw = age >= 0 && age < MAX_AGE_MS ? p.getString(key, "") : "";
        Object cached = null;
        if (!raw.isEmpty()) {
            try {
                // Stored text starting with '[' came from an array reply; anything else is parsed
                // as an object.
                cached = raw.startsWith("[") ? new JSONArray(raw) : new JSONObject(raw);
                callback.onSuccess(cached);
            }
            catch (JSONException ignored) {
                // An unparseable snapshot is removed so it is not parsed again on every call.
                p.edit().remove(key).remove(key + ".time").apply();
                cached = null;
            }
        }
        // Example: staking.plans cached 30 s ago is fresh and skips the network, while wallet
        // cached 30 s ago is shown but marked stale and fetched again.
        long maxFreshAge = "staking.plans".equals(action) ? 60_000 : 15_000;
        boolean fresh = cached != null && age < maxFreshAge && !refresh;
        notice.state(cached != null && !fresh, "");
        if (fresh) return;
        // Kept as text so the reply can be compared with what was already delivered.
        String old = cached != null ? raw : null;
        ApiClient.get(context, action, null, new ApiClient.Callback() {
            @Override public void onSuccess(Object result) {
                // A reply that arrives after the session changed is dropped without any callback.
                if (!s.valid(context)) return;
                synchronized (AccountPageCache.class) {
                    // An invalidate after this call began means the reply may predate a mutation,
                    // so it is reported as an error and not written back.
                    if (issued != revision) {
                        onError(I18n.t(context, ApiClient.language(context), "cache_changed_retry"));
                        return;
                    }
                    if (!(result instanceof JSONObject || result instanceof JSONArray)) {
                        onError(I18n.t(context, ApiClient.language(context), "network_response_invalid"));
                        return;
                    }
                    // Written while still holding the lock, so an invalidate cannot slip in
                    // between the revision check and the write.
                    p.edit().putString(key, result.toString()).putLong(key + ".time", System.currentTimeMillis()).apply();
                }
                notice.state(false, "");
                // Content identical to the cached copy was already delivered, so the callback
                // fires again only when it differs.
                if (old == null || !old.equals(result.toString())) callback.onSuccess(result);
            }
            @Override public void onError(String message) {
                // With an old snapshot on screen the error only marks it stale; the callback sees
                // the error only when nothing was shown.
                notice.state(old != null, message);
                if (old == null) callback.onError(message);
            }
        });
    }
    static synchronized long revision() { return revision; }
    static synchronized void invalidate(Context context) {
        revision++;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * A matching action clears the whole preference file, so every account's snapshots are
     * dropped, not just this one's.
     */
    static void invalidateForMutation(Context context, String action) {
        if (action.startsWith("wallet.") || action.startsWith("staking.")
                || action.startsWith("orders.") || action.startsWith("red_packets.")
                || action.startsWith("redpackets.") || action.equals("financial.resolve"))
            invalidate(context);
    }
}
