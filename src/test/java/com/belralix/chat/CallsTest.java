package com.belralix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;


/** Voice and video calls between the app (MainActivity) and a second client speaking the server API. */
public class CallsTest extends AppTestBase {
    /**
     * Every MediaPlayer the app creates during one test, in creation order, filled by the create
     * listener below; the last one is taken as the current ring tone.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * JUnit runs the base class's pointAtServer before this, so the server and cache are reset
     * before the sound shadow is set up.
     */
    @Before
    public void sounds() {
        // An hour-long sound: the host's looping playback slows down at every loop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Lets tests check whether the ring is playing and looping without any handle from the
        // app.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void voiceCallFromTheChatAcceptedThenHungUpFromTheMiniWindow() throws Exception {
        MainActivity a = loggedIn();
        Peer b = new Peer();
        // The returned chat id is what records later reads with the peer's member token.
        int chat = chat(a, b);
        b.online();
        openChat(a, b);
        // Tapping the control only makes the app ask for the microphone; the test grants it in the
        // shadow and delivers the result to onRequestPermissionsResult itself.
        tap(root(a), "语音通话");
        waitFor("permission request", () -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals(ChatCall.PERMISSION_REQUEST, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(ChatCall.PERMISSION_REQUEST, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The call service start is queued, not run; running it here is what lets B's engine see
        // the ring.
        runService();
        // The ring names A's engine id, spx_ plus A's mall user id, and its user_data is the call
        // session id that B then looks up on the server.
        JSONObject rung = b.next("received");
        assertEquals("spx_" + a.mallUserId(), rung.getString("peer"));
        JSONObject session = b.session(rung.getString("user_data"));
        assertEquals("ringing", session.getString("state"));
        assertEquals(b.id, session.getInt("callee_id"));
        // The most recently created player must be playing in a loop while the session rings.
        MediaPlayer ring = players.get(players.size() - 1);
        assertTrue(ring.isPlaying() && ring.isLooping());

        // B accepts through the engine and marks the session connected; the app's dialog then
        // shows a running timer, so the wait looks for a prefix such as 00:0.
        b.engine("accept", "call_id", rung.getString("call_id"));
        b.update(session, "connected");
        waitFor("A connected", () -> dialogShows("00:0"));
        // A begin event with audio media shows A joined, and the ring player must have stopped.
        assertEquals("audio", b.next("begin").getString("media"));
        assertFalse(ring.isPlaying());
        assertEquals("connected", b.session(session.getString("session_id")).getString("state"));

        // Minimizing swaps the dialog for a return-to-call control, and hanging up from the chat
        // window must reach B as end with reason HANGUP.
        clickDialog("缩小通话，继续聊天");
        assertNotNull(control(root(a), "返回通话"));
        tap(root(a), "挂断");
        JSONObject end = b.next("end");
        assertEquals("HANGUP", end.getString("reason"));
        // Exactly one record must appear, sent by A, with the bracketed call tag, a duration label
        // and an mm:ss time.
        waitFor("record", () -> records(chat).length() == 1);
        JSONObject record = records(chat).getJSONObject(0);
        String content = record.getString("content");
        assertTrue(content, content.matches("\\[语音通话] 通话时长 \\d{2}:\\d{2}"));
        assertEquals(a.mallUserId(), record.getInt("sender_id"));
        assertFalse(ChatCall.active().hasSession());
        assertNull(control(root(a), "返回通话"));
        // substring(7) drops the bracketed tag and its space (six characters plus one, as the
        // regex fixes), leaving the duration text that the chat should show.
        waitFor("record in the chat", () -> textView(a, content.substring(7)) != null);
    }

    @Test
    public void videoCallFromThePeerIsAnsweredReopenedFromTheNotificationHungUpByThePeerAndCalledBack() throws Exception {
        // The app is the callee here; its own controller is kept so the notification's intent can
        // be delivered to it with newIntent.
        ActivityController<MainActivity> controller = launch();
        MainActivity b = controller.get();
        register(b, unique("callee"), "secret1");
        waitUntil("tabs", () -> showsText(b, "我的"));
        // Both permissions are granted before the call, so answering a video call finds microphone
        // and camera already allowed.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Peer a = new Peer();
        int chat = chat(b, a);
        a.online();
        openChat(b, a);
        // A prepares a video session and heartbeats until the server reports B's device ready,
        // only then placing the engine call with that session as user_data.
        JSONObject session = a.prepare(chat, "video");
        waitFor("B ready", () -> a.update(session, "heartbeat").optBoolean("peer_ready"));
        String callId = ((JSONObject) a.engine("call", "callee", "spx_" + b.mallUserId(), "media", "video",
                "room_id", 77, "user_data", session.getString("session_id"), "timeout", 60)).getString("call_id");
        waitFor("incoming call", () -> dialogShows("邀请你视频通话"));
        assertTrue(players.get(players.size() - 1).isPlaying());
        clickDialog("接听");
        // Answering starts the call service; the dialog's camera toggle shows B connected, and A's
        // begin event gives its role as caller.
        CallService service = runService();
        waitFor("B connected", () -> dialogShows("关闭摄像头"));
        assertEquals("caller", a.next("begin").getString("role"));
        a.update(session, "connected");

        clickDialog("缩小通话，继续聊天");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(control(root(b), "返回通话"));
        // The foreground notification's content intent, delivered with newIntent, must reopen the
        // hidden dialog and remove the return control.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(control(root(b), "返回通话"));

        // A ends the call both in the engine and on the session; B must clear its session, show
        // the ended notice and stop the service by itself, and the record names A as sender.
        a.engine("hangup", "call_id", callId);
        a.update(session, "ended");
        waitFor("B ended", () -> !ChatCall.active().hasSession());
        assertEquals("通话已结束", notice());
        JSONObject record = records(chat).getJSONObject(0);
        String content = record.getString("content");
        assertTrue(content.startsWith("[视频通话] 通话时长 "));
        assertEquals(a.id, record.getInt("sender_id"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The record in B's chat calls A back by video after a confirmation.
        waitFor("record in the chat", () -> textView(b, content.substring(7)) != null);
        // Clicking B's record asks for confirmation; the positive button calls A back, and A's
        // received event must carry video media.
        click(b, content.substring(7));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        runService();
        assertEquals("video", a.next("received").getString("media"));
        // Hanging up before A answers cancels the call-back and clears the session.
        clickDialog("挂断");
        waitFor("call back canceled", () -> !ChatCall.active().hasSession());
    }

    /** The caller's cancel reaches the callee through the server's event feed when no engine signal comes. */
    @Test
    public void eventFeedEndsARingThatTheEngineNeverEnded() throws Exception {
        MainActivity b = loggedIn();
        Peer a = new Peer();
        int chat = chat(b, a);
        a.online();
        JSONObject session = a.prepare(chat, "audio");
        waitFor("B ready", () -> a.update(session, "heartbeat").optBoolean("peer_ready"));
        a.engine("call", "callee", "spx_" + b.mallUserId(), "media", "audio", "room_id", 5,
                "user_data", session.getString("session_id"), "timeout", 60);
        waitFor("incoming call", () -> dialogShows("邀请你语音通话"));
        // The ring is ended only on the server session, with no engine hangup, so only the app's
        // event feed can tell B.
        a.update(session, "canceled");
        // Sooner than the callee's first heartbeat (8 s after the ring began).
        long until = SystemClock.elapsedRealtime() + 4000;
        waitFor("ring ended", () -> {
            // Asserting inside the condition fails the wait as soon as the app's clock passes the
            // limit.
            assertTrue(SystemClock.elapsedRealtime() < until);
            return !ChatCall.active().hasSession();
        });
        // The record is read with A's token, as A created the chat in chatWith.
        assertEquals("[语音通话] 已取消", records(chat).getJSONObject(0).getString("content"));
    }

    @Test
    public void rejectedCallShowsTheCallerTheRejection() throws Exception {
        MainActivity a = loggedIn();
        Peer b = new Peer();
        int chat = chat(a, b);
        b.online();
        JSONObject rung = dial(a, b);
        // B rejects both in the engine and on its session; A must end the call, show the rejection
        // notice and record a rejected voice call.
        b.engine("reject", "call_id", rung.getString("call_id"));
        b.update(b.session(rung.getString("user_data")), "rejected");
        waitFor("rejection", () -> !ChatCall.active().hasSession());
        assertEquals("对方已拒绝", notice());
        assertEquals("[语音通话] 已拒绝", records(chat).getJSONObject(0).getString("content"));
        waitFor("record in the chat", () -> textView(a, "已拒绝") != null);
    }

    @Test
    public void unansweredCallTimesOutOnBothSides() throws Exception {
        MainActivity a = loggedIn();
        Peer b = new Peer();
        int chat = chat(a, b);
        b.online();
        JSONObject rung = dial(a, b);
        // B reads the session as its device but never answers.
        b.session(rung.getString("user_data"));
        // One-second app-clock steps let the app's ring timeout run out without waiting real time;
        // B's engine then reports not_connected with NO_RESPONSE.
        waitUntil("no answer", 1000, () -> !ChatCall.active().hasSession());
        assertEquals("无人接听", notice());
        assertEquals("NO_RESPONSE", b.next("not_connected").getString("reason"));
        waitFor("record", () -> records(chat).length() == 1);
        assertEquals("[语音通话] 无人接听", records(chat).getJSONObject(0).getString("content"));
        waitFor("record in the chat", () -> textView(a, "无人接听") != null);
    }

    @Test
    public void busyAndOfflineCalleesAreRecordedAsSuch() throws Exception {
        MainActivity a = loggedIn();
        Peer b = new Peer(), c = new Peer(), offline = new Peer();
        int chat = chat(a, b);
        // B and C are friends with a prepared audio session between them before A calls B, and A's
        // call must end with the busy notice and a busy record.
        operator("make_friends", new JSONObject().put("a", b.id).put("b", c.id));
        int other = b.chatWith(c.id);
        c.online();
        c.prepare(other, "audio");
        b.online();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The call starts directly by chat id; the wait needs both the record and the notice.
        a.startCall(chat, false);
        waitFor("busy", () -> records(chat).length() == 1 && "对方忙线中".equals(notice()));
        assertEquals("[语音通话] 对方忙线中", records(chat).getJSONObject(0).getString("content"));
        assertFalse(ChatCall.active().hasSession());

        // This peer never goes online; after A's ring time runs out A shows no answer, while the
        // record says the callee was not online.
        int away = chat(a, offline);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        openChat(a, offline);
        tap(root(a), "视频通话");
        runService();
        waitUntil("ring time", 1000, () -> !ChatCall.active().hasSession());
        assertEquals("无人接听", notice());
        waitFor("offline record", () -> records(away).length() == 1);
        assertEquals("[视频通话] 对方暂时不在线", records(away).getJSONObject(0).getString("content"));
    }

    /** The first call's 4.5 s service check must not fail a second call whose service is still starting. */
    @Test
    public void secondCallRightAfterTheFirstKeepsItsServiceAndHangsUpFromTheNotification() throws Exception {
        MainActivity a = loggedIn();
        Peer b = new Peer();
        int chat = chat(a, b);
        b.online();
        // The first call is rejected only in the engine, and the second call starts as soon as the
        // first has ended.
        JSONObject first = dial(a, b);
        b.engine("reject", "call_id", first.getString("call_id"));
        waitFor("first call ended", () -> !ChatCall.active().hasSession());
        a.startCall(chat, false);
        waitFor("second service start", () -> ChatCall.active().hasSession() && dialogShows("等待对方接听"));
        // Four seconds of app time before runService lets the first call's pending service check
        // fire while the second call's service has not started yet; the second session must
        // survive it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ChatCall.active().hasSession());
        CallService service = runService();
        JSONObject second = b.next("received");

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's first action is hang-up; its saved intent runs in a new service
        // instance with start id 2 and must cancel the second call, which B sees as not_connected
        // with CANCELED for that call id.
        Intent hangup = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(CallService.class, hangup).create().startCommand(0, 2);
        assertEquals("CANCELED", b.next("not_connected").getString("reason"));
        assertEquals(second.getString("call_id"), b.last.getString("call_id"));
        waitFor("records", () -> records(chat).length() == 2);
        assertEquals("[语音通话] 已取消", records(chat).getJSONObject(1).getString("content"));
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a fresh user and waits for the tabs text, showing the app reached its logged-in
     * main screen.
     */
    private static MainActivity loggedIn() throws Exception {
        MainActivity activity = launch().get();
        register(activity, unique("caller"), "secret1");
        waitUntil("tabs", () -> showsText(activity, "我的"));
        return activity;
    }

    /** Friends with a private chat (the calls module's own chats until the chats module joins). */
    private static int chat(MainActivity user, Peer peer) throws Exception {
        // The peer creates the chat, so its token is the one stored in MEMBERS for reading
        // records.
        operator("make_friends", new JSONObject().put("a", user.mallUserId()).put("b", peer.id));
        return peer.chatWith(user.mallUserId());
    }

    /** The call-record messages of a chat, read by one of its members. */
    private static JSONArray records(int chat) {
        try {
            // The body's chat_id becomes a query parameter; only messages of type call are kept,
            // in the order the server returns them, so index 0 is the first record listed.
            JSONArray all = (JSONArray) http("GET", "/api?action=messages", MEMBERS.get(chat),
                    new JSONObject().put("chat_id", String.valueOf(chat)));
            JSONArray calls = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if ("call".equals(all.getJSONObject(i).optString("message_type"))) calls.put(all.getJSONObject(i));
            }
            return calls;
        } catch (Exception e) {
            // Wrapped as an AssertionError so records can be used inside waitFor conditions, which
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static JSONObject operator(String op, JSONObject body) throws Exception {
        // Operator endpoints are called without a token.
        return (JSONObject) http("POST", "/operator?op=" + op, null, body);
    }

    /** The private chat window, opened as the friend profile page does. */
    private static void openChat(MainActivity user, Peer peer) {
        user.openChatWith(peer.id, peer.name, "");
        // The wait ends when the window shows its voice-call control.
        waitFor("chat window", () -> control(root(user), "语音通话") != null);
    }

    /** A starts a voice call from the chat window with the microphone allowed; returns B's ring. */
    private JSONObject dial(MainActivity a, Peer b) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openChat(a, b);
        tap(root(a), "语音通话");
        runService();
        return b.next("received");
    }

    /** Runs the call service starts the app asked for, in order (the host does not run services by itself). */
    private static CallService runService() {
        // Each round drains every queued start intent; the wait ends once at least one was found,
        // so the returned service is never null.
        List<Intent> started = new ArrayList<>();
        waitFor("call service", () -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) started.add(i);
            return !started.isEmpty();
        });
        CallService service = null;
        for (Intent intent : started) {
            // Each intent must target CallService and gets a new instance started with start id 1;
            // the last one built is returned.
            assertEquals(CallService.class.getName(), intent.getComponent().getClassName());
            service = Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1).get();
        }
        return service;
    }

    /** Like waitUntil, with the app's clock running (its call timers, the engine's polling). */
    private static void waitFor(String what, BooleanSupplier condition) {
        // 100 ms of app time per round, with a 10 ms real sleep, within waitUntil's 20 s real-time
        // limit.
        waitUntil(what, 100, condition);
    }

    private static boolean dialogShows(String text) {
        // Only the latest dialog is checked, only while showing, and text matches by substring.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && find(dialog.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().contains(text)) != null;
    }

    private static void clickDialog(String description) {
        // Dialog controls are found by content description, not by text.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), description);
    }

    private static View control(View root, String description) {
        // String.valueOf turns a missing description into the text null, so a view without one
        // never matches a real description.
        return find(root, View.class, v -> description.contentEquals(String.valueOf(v.getContentDescription())));
    }

    private static void tap(View root, String description) {
        View view = control(root, description);
        assertNotNull("no control " + description, view);
        // Clicks the view itself rather than climbing to a parent with a listener as click does,
        // then runs what the click posted.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String notice() {
        // The text of the latest popup, or empty when none is showing; tests read the app's
        // transient notices this way.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        return popup == null || !popup.isShowing() ? "" : ((TextView) popup.getContentView()).getText().toString();
    }

    /** GET (body as query) or POST to the stand-in server; the reply's data, or an assertion error. */
    private static Object http(String method, String path, String token, JSONObject body) throws Exception {
        // The path already holds a query, so body keys are appended with an ampersand: GET
        // /api?action=messages with chat_id 12 becomes /api?action=messages&chat_id=12 on the base
        // URL.
        StringBuilder url = new StringBuilder(server.baseUrl()).append(path);
        if (method.equals("GET") && body != null) {
            for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                url.append('&').append(key).append('=').append(URLEncoder.encode(body.getString(key), "UTF-8"));
            }
        }
        // POST always sends a body, an empty object when none, since envelope only POSTs when the
        // body is non-null; GET passes null so it stays a GET.
        return http(url.toString(), token, method.equals("POST") ? (body == null ? new JSONObject() : body) : null);
    }

    /** The second client: a user whose app speaks the call actions and the call engine's signalling itself. */
    /** A member's token for each chat the tests made. */
    private static final java.util.Map<Integer, String> MEMBERS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Each instance registers a new user at construction through the same send-code and register
     * actions the app uses, taking the code from the test mail log; online must run before engine
     * calls so sig and after are set.
     */
    private static final class Peer {
        final String name = unique("peer");
        final String device = UUID.randomUUID().toString();
        final int id;
        final String token;
        /**
         * Engine signature, empty until online, sent with every engine action.
         */
        String sig = "";
        /**
         * Id of the last engine event passed; each poll asks only for events after it.
         */
        long after;
        /**
         * The event next found, or null while it is still waiting.
         */
        JSONObject last;

        Peer() throws Exception {
            String email = name + "@example.com";
            http("POST", "/api?action=auth.send_code", null, new JSONObject().put("email", email).put("purpose", "register"));
            JSONObject reply = (JSONObject) http("POST", "/api?action=auth.register", null, new JSONObject()
                    .put("username", name).put("email", email).put("code", mailedCode(email)).put("password", "secret1"));
            token = reply.getString("token");
            id = reply.getJSONObject("user").getInt("id");
        }

        Object api(String method, String action, JSONObject body) throws Exception {
            return http(method, "/api?action=" + action, token, body);
        }

        /** The private chat with a friend, made on first use. */
        int chatWith(int friend) throws Exception {
            int chat = ((JSONObject) api("POST", "chats.create", new JSONObject().put("peer_user_id", friend))).getInt("chat_id");
            // Stores this peer's token for the chat so records can read it later.
            MEMBERS.put(chat, token);
            return chat;
        }

        /** What the app does in the foreground: engine login and a ready device. */
        void online() throws Exception {
            // The credentials give the engine login its app id, user id and signature; the login
            // reply's after starts the event cursor, and presence then marks this device ready.
            JSONObject c = (JSONObject) api("GET", "calls.credentials", null);
            sig = c.getString("user_sig");
            after = ((JSONObject) engine("login", "sdk_app_id", c.getInt("sdk_app_id"), "user_id", c.getString("user_id")))
                    .optLong("after");
            api("POST", "calls.presence", new JSONObject().put("device_id", device).put("ready", true));
        }

        Object engine(String action, Object... keyValues) throws Exception {
            // keyValues alternates names and values; engine("accept", "call_id", id) posts
            // user_sig and call_id to callengine.accept.
            JSONObject body = new JSONObject().put("user_sig", sig);
            for (int i = 0; i < keyValues.length; i += 2) body.put((String) keyValues[i], keyValues[i + 1]);
            return api("POST", "callengine." + action, body);
        }

        /** Polls the engine's events until one of this kind arrives (the app's clock runs meanwhile). */
        JSONObject next(String kind) {
            // Reset first so an earlier event cannot satisfy this wait.
            last = null;
            waitFor("peer event " + kind, () -> {
                try {
                    JSONArray events = ((JSONObject) engine("poll", "after", after)).getJSONArray("events");
                    // Stops at the first match in a batch, so events after it in that batch are
                    // returned by the next poll.
                    for (int i = 0; i < events.length() && last == null; i++) {
                        JSONObject event = events.getJSONObject(i);
                        // Non-matching events are passed over for good, since the cursor moves
                        // past them.
                        after = event.getLong("id");
                        if (event.getString("kind").equals(kind)) last = event;
                    }
                    return last != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            return last;
        }

        JSONObject session(String sessionId) throws Exception {
            // Reads the session as this device.
            return (JSONObject) api("GET", "calls.session",
                    new JSONObject().put("session_id", sessionId).put("device_id", device));
        }

        JSONObject prepare(int chat, String media) throws Exception {
            // A fresh random session id each call; the returned session is what update takes
            // later.
            return (JSONObject) api("POST", "calls.prepare", new JSONObject().put("chat_id", chat).put("device_id", device)
                    .put("session_id", UUID.randomUUID().toString()).put("media", media));
        }

        JSONObject update(JSONObject session, String event) {
            try {
                // Wraps failures so update can run inside waitFor conditions, as in the heartbeat
                // wait for peer_ready.
                return (JSONObject) api("POST", "calls.update", new JSONObject()
                        .put("session_id", session.getString("session_id")).put("device_id", device).put("event", event));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
