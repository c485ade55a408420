// Stands in for the vendor's call engine: signalling goes through the backend stand-in (callengine.*
// actions, polled once a second while logged in), so another client can ring, accept, reject and hang up.
// Media calls (microphone, camera, remote view, audio route) succeed as no-ops.
// Error codes (CallFailure reads them): -1 failed (server message), -2 no network answer,
// -1001 invalid parameter, -1002 not logged in, 70001 user signature expired.
package com.tencent.cloud.tuikit.engine.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belralix.chat.CallCloudLink;
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.cloud.tuikit.engine.common.TUIVideoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds at most one call id at a time: a successful call or a received event sets callId, while
 * end and not_connected events, reject and hangup clear it. A reject or hangup made before the id
 * arrives waits in endPending. Each init starts a poll loop tagged with generation, which stops
 * once a newer init or destroyInstance changes it, or after a 401 or 403 reply.
 */
public class TUICallEngine {
    private static final long POLL_MS = 1000;
    private static TUICallEngine instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<TUICallObserver> observers = new CopyOnWriteArrayList<>();
    private String sig = "", self = "";
    /** The call this engine takes part in ("" when none); accept, reject and hangup act on it. */
    private String callId = "";
    /** A reject or hangup asked for before the call request answered with its id; sent once it has. */
    private String endPending;
    private boolean connected;
    private long after;
    /** Bumped by init and destroy so replies of an earlier login are dropped. */
    private int generation;
    private boolean destroyed;

    private TUICallEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TUICallEngine createInstance(Context context) {
        if (instance == null) instance = new TUICallEngine(context);
        return instance;
    }

    public static synchronized void destroyInstance() {
        TUICallEngine engine = instance;
        instance = null;
        if (engine == null) return;
        engine.destroyed = true;
        engine.generation++;
        engine.observers.clear();
        if (!engine.sig.isEmpty()) engine.send("callengine.logout", engine.body(), null, null);
        engine.sig = engine.self = "";
    }

    /** The user id the engine is logged in as ("" when none); TUIRoomEngine.getSelfInfo reports it. */
    public static synchronized String loggedInUserId() {
        return instance == null ? "" : instance.self;
    }

    public void addObserver(TUICallObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void removeObserver(TUICallObserver observer) {
        observers.remove(observer);
    }

    public void init(int sdkAppId, String userId, String userSig, TUICommonDefine.Callback callback) {
        int epoch = ++generation;
        JSONObject body = json("sdk_app_id", sdkAppId, "user_id", userId, "user_sig", userSig);
        send("callengine.login", body, data -> {
            // A destroy or a newer init superseded this one: it still answers, as a failure.
            if (epoch != generation) {
                callback.onError(-1, "通话服务登录已取消");
                return;
            }
            sig = userSig;
            self = userId;
            after = data.optLong("after");
            poll(epoch);
            callback.onSuccess();
        }, callback);
    }

    /**
     * Ignores nickname and avatarUrl and only posts success to the main thread; the real engine
     * stores them as the user's profile.
     */
    public void setSelfInfo(String nickname, String avatarUrl, TUICommonDefine.Callback callback) {
        ok(callback);
    }

    public void call(String userId, TUICallDefine.MediaType mediaType, TUICallDefine.CallParams params,
            TUICommonDefine.Callback callback) {
        if (sig.isEmpty()) {
            fail(callback, -1002, "通话服务未登录");
            return;
        }
        endPending = null;
        int room = params.roomId == null ? 0 : params.roomId.intRoomId;
        JSONObject body = body();
        put(body, "callee", userId, "media", media(mediaType), "room_id", room,
                "user_data", params.userData == null ? "" : params.userData, "timeout", params.timeout);
        send("callengine.call", body, data -> {
            String id = data.optString("call_id");
            callId = id;
            connected = false;
            if (endPending != null) {
                String action = endPending;
                endPending = null;
                end(action, callback);
                return;
            }
            // The caller's side gives up ringing after params.timeout seconds: both sides then get NO_RESPONSE.
            main.postDelayed(() -> {
                if (id.equals(callId) && !connected && !destroyed) {
                    JSONObject end = body();
                    put(end, "call_id", id, "reason", "timeout");
                    send("callengine.hangup", end, null, null);
                }
            }, Math.max(1, params.timeout) * 1000L);
            callback.onSuccess();
        }, callback);
    }

    public void accept(TUICommonDefine.Callback callback) {
        if (callId.isEmpty()) {
            fail(callback, -1, "没有待接听的来电");
            return;
        }
        JSONObject body = body();
        put(body, "call_id", callId);
        send("callengine.accept", body, data -> callback.onSuccess(), callback);
    }

    public void reject(TUICommonDefine.Callback callback) {
        end("callengine.reject", callback);
    }

    public void hangup(TUICommonDefine.Callback callback) {
        end("callengine.hangup", callback);
    }

    private void end(String action, TUICommonDefine.Callback callback) {
        if (callId.isEmpty()) {
            endPending = action;
            ok(callback);
            return;
        }
        JSONObject body = body();
        put(body, "call_id", callId);
        callId = "";
        send(action, body, data -> callback.onSuccess(), callback);
    }

    public void openMicrophone(TUICommonDefine.Callback callback) {
        ok(callback);
    }

    public void closeMicrophone() {
    }

    public void openCamera(TUICommonDefine.Camera camera, TUIVideoView videoView, TUICommonDefine.Callback callback) {
        ok(callback);
    }

    public void closeCamera() {
    }

    public void switchCamera(TUICommonDefine.Camera camera) {
    }

    /**
     * Renders nothing into videoView and never calls callback; the real engine shows the remote
     * user's video in that view.
     */
    public void startRemoteView(String userId, TUIVideoView videoView, TUICommonDefine.PlayCallback callback) {
    }

    public void stopRemoteView(String userId) {
    }

    public void selectAudioPlaybackDevice(TUICommonDefine.AudioPlaybackDevice device) {
    }

    // ---- signalling ----

    private void poll(int epoch) {
        if (epoch != generation || destroyed) return;
        JSONObject body = body();
        put(body, "after", after);
        CallCloudLink.post(context, "callengine.poll", body, (status, data, message) -> {
            if (epoch != generation || destroyed) return;
            if (status == 403) {
                // Another login of this account replaced this one.
                sig = self = "";
                for (TUICallObserver o : observers) o.onKickedOffline();
                return;
            }
            if (status == 401) {
                sig = self = "";
                for (TUICallObserver o : observers) o.onUserSigExpired();
                return;
            }
            JSONArray events = status == 0 ? data.optJSONArray("events") : null;
            if (events != null) for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                after = Math.max(after, event.optLong("id"));
                deliver(event);
                if (epoch != generation || destroyed) return;
            }
            main.postDelayed(() -> poll(epoch), POLL_MS);
        });
    }

    private void deliver(JSONObject event) {
        String kind = event.optString("kind");
        String id = event.optString("call_id");
        TUICallDefine.MediaType type = "video".equals(event.optString("media"))
                ? TUICallDefine.MediaType.Video : TUICallDefine.MediaType.Audio;
        TUICallDefine.CallObserverExtraInfo extra = new TUICallDefine.CallObserverExtraInfo();
        extra.role = "caller".equals(event.optString("role")) ? TUICallDefine.Role.Caller : TUICallDefine.Role.Called;
        extra.roomId = new TUICommonDefine.RoomId();
        extra.roomId.intRoomId = event.optInt("room_id");
        extra.userData = event.optString("user_data");
        String peer = event.optString("peer");
        if (kind.equals("received")) {
            callId = id;
            connected = false;
            List<String> callees = new ArrayList<>(Collections.singletonList(self));
            for (TUICallObserver o : observers) o.onCallReceived(id, peer, callees, type, extra);
        } else if (kind.equals("begin")) {
            if (id.equals(callId)) connected = true;
            for (TUICallObserver o : observers) o.onCallBegin(id, type, extra);
            if (type == TUICallDefine.MediaType.Video) for (TUICallObserver o : observers) o.onUserVideoAvailable(peer, true);
        } else if (kind.equals("end") || kind.equals("not_connected")) {
            if (id.equals(callId)) callId = "";
            TUICallDefine.CallEndReason reason;
            try {
                reason = TUICallDefine.CallEndReason.valueOf(event.optString("reason"));
            } catch (IllegalArgumentException e) {
                reason = TUICallDefine.CallEndReason.UNKNOWN;
            }
            String user = event.optString("user");
            for (TUICallObserver o : observers) {
                if (kind.equals("end")) o.onCallEnd(id, type, reason, user, event.optLong("seconds"), extra);
                else o.onCallNotConnected(id, type, reason, user, extra);
            }
        }
    }

    private interface Success {
        void run(JSONObject data);
    }

    /** Posts to the backend stand-in; failures reach callback (if any) as the codes listed at the top. */
    private void send(String action, JSONObject body, Success success, TUICommonDefine.Callback callback) {
        CallCloudLink.post(context, action, body, (status, data, message) -> {
            if (status == 0) {
                if (success != null) success.run(data);
                return;
            }
            if (callback == null) return;
            int code = status == -1 ? -2 : status == 400 ? -1001 : status == 401 ? 70001 : status == 403 ? -1002 : -1;
            callback.onError(code, message);
        });
    }

    private JSONObject body() {
        return json("user_sig", sig);
    }

    private void ok(TUICommonDefine.Callback callback) {
        if (callback != null) main.post(callback::onSuccess);
    }

    private void fail(TUICommonDefine.Callback callback, int code, String message) {
        if (callback != null) main.post(() -> callback.onError(code, message));
    }

    private static String media(TUICallDefine.MediaType type) {
        return type == TUICallDefine.MediaType.Video ? "video" : "audio";
    }

    private static JSONObject json(Object... keyValues) {
        return put(new JSONObject(), keyValues);
    }

    private static JSONObject put(JSONObject o, Object... keyValues) {
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
