// Stand-in plumbing for the vendor call engine stand-in (com.tencent.cloud.tuikit.engine): its signalling
// reaches the backend stand-in's callengine.* actions through the app's ApiClient (same server and TLS).
package com.belralix.chat;

import android.content.Context;

import org.json.JSONObject;

public final class CallCloudLink {
    private CallCloudLink() {
    }

    /** status 0 = success (data is the reply object), -1 = no answer, else the HTTP status. Runs on the main thread. */
    public interface Reply {
        void done(int status, JSONObject data, String message);
    }

    public static void post(Context context, String action, JSONObject body, Reply reply) {
        ApiClient.post(context, action, body, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                reply.done(0, data instanceof JSONObject ? (JSONObject) data : new JSONObject(), "");
            }
            @Override public void onError(String message) { reply.done(-1, null, message); }
            @Override public void onHttpError(int status, String message) { reply.done(status, null, message); }
        });
    }
}
