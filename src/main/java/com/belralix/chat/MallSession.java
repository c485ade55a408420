/*
 * Snapshots the server, token and user id at construction, so callers can later check through
 * valid that the activity is still alive and none of them has changed. It also holds the per-user
 * checkout preferences.
 */
package com.belralix.chat;

import android.content.Context;
import android.content.SharedPreferences;

final class MallSession {

    final String server;
    final String token;
    final int userId;
    final SharedPreferences payments;

    MallSession(MainActivity activity) {
        server = ApiClient.baseUrl(activity);
        token = ApiClient.token(activity);
        userId = activity.mallUserId();
        payments = activity.getSharedPreferences("mall-checkout-" + userId, Context.MODE_PRIVATE);
    }

    boolean valid(MainActivity activity) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && userId == activity.mallUserId()
                && server.equals(ApiClient.baseUrl(activity))
                && token.equals(ApiClient.token(activity));
    }

    void clearPayment(String orderId) {
        // Removes the stored pending entry only when it names this order, so a different pending
        // order is kept. A null orderId throws.
        if (orderId.equals(payments.getString("pending", "")))
            payments.edit().remove("pending").commit();
    }
}
