/*
 * Holds the shared helpers that the chat tests use, and tests of the chat list and window. Users,
 * friendships, groups and messages are made through the test server's API or operator endpoint.
 * as() seeds a token and a stored user, so a launched MainActivity starts logged in. UI helpers
 * find views by text or content description, click them, and idle the main looper so posted work
 * runs. The outbox tests route the app through a local Proxy that can be cut and restored
 * mid-test, and waitLong lets looper time and real time advance together so retries fire.
 */
package com.belralix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Social;
import stubserver.StubServer;

/** Chat list, chat window, sending through the outbox, media, message actions, window controls. */
public class ChatsTest extends AppTestBase {

    /** A user made over the API; the test acts as this user's other device. */
    static final class User {
        int id;
        String token, name;
    }

    // ---------------------------------------------------------------- helpers

    static Object call(String token, String action, String query, JSONObject body) throws Exception {
        // Builds the action URL and appends the optional raw query string; the token and body go
        // to http() as given.
        return http(server.baseUrl() + "/api?action=" + action + (query == null ? "" : "&" + query), token, body);
    }

    /**
     * Uses the socket factory from SSLHelper's context and casts to HttpsURLConnection, so the url
     * must be https.
     */
    static byte[] download(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        ((HttpsURLConnection) c).setSSLSocketFactory(SSLHelper.getSSLContext().getSocketFactory());
        return c.getInputStream().readAllBytes();
    }

    /**
     * Registers a fresh account: it requests a code, reads it back through mailedCode and
     * registers with a fixed password. The unique name keeps accounts from colliding across tests.
     */
    static User user(String prefix) throws Exception {
        User u = new User();
        u.name = unique(prefix);
        String email = u.name + "@example.com";
        call(null, "auth.send_code", null, obj("email", email, "purpose", "register"));
        JSONObject reply = (JSONObject) call(null, "auth.register", null,
                obj("username", u.name, "email", email, "code", mailedCode(email), "password", "secret1"));
        u.token = reply.getString("token");
        u.id = reply.getJSONObject("user").getInt("id");
        return u;
    }

    /**
     * Makes a and b friends through the operator endpoint, skipping the request flow.
     */
    static void friends(User a, User b) throws Exception {
        http(server.baseUrl() + "/operator?op=make_friends", null, obj("a", a.id, "b", b.id));
    }

    /**
     * Creates a group through the operator endpoint and returns its id. The owner is passed apart
     * from the member list.
     */
    static int group(String name, User owner, User... members) throws Exception {
        JSONArray ids = new JSONArray();
        for (User m : members) ids.put(m.id);
        JSONObject reply = (JSONObject) http(server.baseUrl() + "/operator?op=make_group", null,
                obj("owner", owner.id, "members", ids, "name", name));
        return reply.getInt("group_id");
    }

    /**
     * Creates the private chat from a's side; tests then use the returned chat id from either
     * user.
     */
    static int chat(User a, User b) throws Exception {
        return ((JSONObject) call(a.token, "chats.create", null, obj("peer_user_id", b.id))).getInt("chat_id");
    }

    /**
     * Group scope uses the group endpoint and a group_id field; any other scope uses the chat one
     * with chat_id. A unique client_message_id keeps each send distinct.
     */
    static JSONObject send(User u, String scope, int id, String text) throws Exception {
        return (JSONObject) call(u.token, scope.equals("group") ? "groups.messages.send" : "messages.send", null,
                obj(scope + "_id", id, "content", text, "message_type", "text", "client_message_id", unique("c")));
    }

    /**
     * Pages forward 100 at a time, using each page's last id as the next after_id, and stops at
     * the first empty page. For 130 messages that is pages of 100 and 30, then an empty third
     * request.
     */
    static JSONArray history(User u, String scope, int id) throws Exception {
        JSONArray all = new JSONArray();
        for (int after = 0; ; ) {
            JSONArray page = (JSONArray) call(u.token, scope.equals("group") ? "groups.messages" : "messages",
                    scope + "_id=" + id + "&after_id=" + after + "&limit=100", null);
            if (page.length() == 0) return all;
            for (int i = 0; i < page.length(); i++) all.put(page.get(i));
            after = page.getJSONObject(page.length() - 1).getInt("id");
        }
    }

    /** The message of the conversation whose field has this value, or null. */
    static JSONObject find(User u, String scope, int id, String field, String value) throws Exception {
        // Returns the first match in history order.
        JSONArray list = history(u, scope, id);
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(field))) return list.getJSONObject(i);
        }
        return null;
    }

    /**
     * Adapts a check that may throw into waitUntil's condition, rethrowing any exception as an
     * AssertionError.
     */
    static void waitFor(String what, Check check) {
        waitUntil(what, () -> {
            try {
                return check.ok();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    interface Check {
        boolean ok() throws Exception;
    }


    /** The app logged in as u (token and user as a login leaves them). */
    static ActivityController<MainActivity> as(User u) throws Exception {
        // The token and stored user JSON are written before launch(). commit() writes
        // synchronously, so the starting activity sees them.
        Application app = RuntimeEnvironment.getApplication();
        ApiClient.setToken(app, u.token);
        app.getSharedPreferences("spx_main", Context.MODE_PRIVATE).edit()
                .putString("user", obj("id", u.id, "username", u.name, "nickname", u.name).toString()).commit();
        return launch();
    }

    /** Opens the conversation from the chats tab. */
    static void openFromList(MainActivity a, String name) {
        waitUntil("list row " + name, () -> showsText(a, name));
        // Climbs from the first TextView starting with name to the nearest ancestor with a click
        // listener, which is the view that opens the row.
        View row = find(root(a), TextView.class, t -> t.getText().toString().startsWith(name));
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // The window counts as open once a view described as the message input exists.
        waitUntil("window", () -> described(root(a), "输入消息") != null);
    }

    static void sendText(MainActivity a, String text) {
        type(a, "输入消息", text);
        click(a, "发送");
    }

    static View described(View root, String description) {
        // Matches the content description exactly. String.valueOf turns a missing description into
        // the text "null" instead of throwing.
        return find(root, View.class, v -> description.contentEquals(String.valueOf(v.getContentDescription())));
    }

    static void tap(MainActivity a, String description) {
        View v = described(root(a), description);
        assertNotNull("no view " + description, v);
        v.performClick();
        // Idling the main looper runs what the click posted before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The open chat window shows a text containing this. */
    static boolean inChat(MainActivity a, String text) {
        // Searches only the open chat's page, so chat-list rows don't count; false when no chat is
        // open.
        return a.openChat() != null && find(a.openChat().page, TextView.class, t -> t.getText().toString().contains(text)) != null;
    }

    static void longPress(MainActivity a, String text) {
        // Looks in the message list only, then long-presses the nearest ancestor that has a
        // long-click listener.
        TextView v = find(a.openChat().list, TextView.class, t -> t.getText().toString().contains(text));
        assertNotNull("no message " + text, v);
        View target = v;
        while (!target.hasOnLongClickListeners()) target = (View) target.getParent();
        target.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void chooseItem(String label) {
        // Picks from the latest AlertDialog's items by exact label and fails if none matches.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.contentEquals(items[i])) {
                dialog.clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks the first TextView in the latest dialog that contains the text, so part of a
        // longer label can match.
        TextView v = find(dialog.getWindow().getDecorView(), TextView.class, t -> t.getText().toString().contains(text));
        assertNotNull("no " + text + " in dialog", v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks through the "+" panel entry; the host hands the file back as the picker's result. */
    static Intent pick(MainActivity a, String entry, File file) {
        tap(a, "更多功能");
        click(a, entry);
        // The picker never runs. Its pending intent is answered with RESULT_OK and the file's Uri,
        // then returned so callers can check its data and type.
        Intent started = shadowOf(a).peekNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    static File file(String name, int size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        // Each byte is i * 31 + 7 cut to a byte, so content is reproducible and not all zeros.
        // Index 0 gives 7; index 9 gives 286, stored as 30.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + 7);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Lets time pass on the main looper (outbox retry wake-ups) while real time passes too. */
    static void waitLong(String what, BooleanSupplier condition) {
        // A 40-second real-time budget. Each round advances the looper 300 ms and sleeps 100 ms,
        // so at most about 400 rounds (about 120 s of looper time) run before the assertion fails.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // ---------------------------------------------------------------- through the app

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images for real, as the app's host does
    public void privateChatCarriesTextReplyImageFileAndVoiceBothWays() throws Exception {
        User a = user("ann"), b = user("bob");
        friends(a, b);
        int chat = chat(b, a);
        // first is the message the reply must point to. since is b's poll cursor before the app
        // acts, used below to count what the app sent.
        int first = send(b, "chat", chat, "你好 https://example.com/x").getInt("id");
        int since = ((JSONObject) call(b.token, "chat.poll", null, null)).getInt("seq");

        ActivityController<MainActivity> controller = as(a);
        MainActivity app = controller.get();
        openFromList(app, b.name);
        waitUntil("peer's text", () -> inChat(app, "你好 https://example.com/x"));
        CharSequence linked = find(app.openChat().list, TextView.class, t -> t.getText().toString().startsWith("你好")).getText();
        // The URL in the text becomes exactly one clickable span.
        assertEquals(1, ((Spanned) linked).getSpans(0, linked.length(), ClickableSpan.class).length);

        // Whitespace-only text is not sent and stays in the input.
        sendText(app, "   ");
        assertEquals("   ", ((TextView) described(root(app), "输入消息")).getText().toString());
        longPress(app, "你好 https://example.com/x");
        chooseItem("引用");
        assertTrue(showsText(app, "引用 " + b.name));
        sendText(app, "收到");
        waitFor("reply delivered", () -> find(b, "chat", chat, "content", "收到") != null);
        // The reply carries the id of the message it quotes.
        assertEquals(first, find(b, "chat", chat, "content", "收到").getJSONObject("reply").getInt("id"));

        ShadowBuild.setManufacturer("HUAWEI");
        File photo = file("photo.png", 0);
        Files.write(photo.toPath(), PNG);
        Intent picker = pick(app, "图片", photo);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
        assertEquals("image/*", picker.getType());
        // A 1,500,000-byte file is sent; its content JSON names it, and the download must return
        // every byte.
        pick(app, "文件", file("report.pdf", 1_500_000));
        waitFor("image and file delivered", () -> find(b, "chat", chat, "message_type", "file") != null
                && find(b, "chat", chat, "message_type", "image") != null);
        JSONObject image = find(b, "chat", chat, "message_type", "image");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(image.getString("media_url")));
        JSONObject fileMessage = find(b, "chat", chat, "message_type", "file");
        assertTrue(fileMessage.getString("content").contains("\"name\":\"report.pdf\""));
        assertEquals(1_500_000, download(fileMessage.getString("media_url")).length);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        tap(app, "切换语音输入");
        View hold = textView(app, "按住说话");
        // Pressing starts recording into a voice_ file in the cache dir. The test writes 3000
        // bytes there itself, and 2 s of looper time make the timer read 0:02.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        File voice = app.chatVoiceFile;
        assertEquals(app.getCacheDir(), voice.getParentFile());
        assertTrue(voice.getName().startsWith("voice_"));
        Files.write(voice.toPath(), new byte[3000]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(showsText(app, "正在录音  0:02"));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor("voice delivered", () -> find(b, "chat", chat, "message_type", "voice") != null);
        assertEquals("[语音 2秒]", find(b, "chat", chat, "message_type", "voice").getString("content"));
        // The recording is deleted once it has been sent.
        assertFalse(voice.exists());

        JSONArray seen = ((JSONObject) call(b.token, "chat.poll", "since=" + since, null)).getJSONArray("events");
        // Counted from b's cursor taken before the app sent anything, this matches the four sends
        // above: reply, image, file and voice.
        assertEquals(4, seen.length());
        send(b, "chat", chat, "都收到了");
        // Asks the app to poll now, so b's answer reaches the open window.
        app.pollChats();
        waitUntil("peer's answer after a poll", () -> inChat(app, "都收到了"));
        controller.pause().stop().destroy();

        MainActivity peer = as(b).get();
        openFromList(peer, a.name);
        // b sees the file name, the voice label, the reply, and the reply's quote of b's own
        // message headed by b's name.
        waitUntil("everything from ann", () -> inChat(peer, "📄 report.pdf") && inChat(peer, "[语音 2秒]")
                && inChat(peer, "收到") && inChat(peer, b.name + "：你好"));
        waitUntil("thumbnail decoded", () -> showsPng(peer.openChat().list));
        View thumbnail = described(root(peer), "[图片]");
        // Tapping the thumbnail opens a viewer dialog with a 1 / 1 counter and the decoded
        // picture.
        thumbnail.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(viewer, TextView.class, t -> "1 / 1".contentEquals(t.getText())) != null);
        waitUntil("full-screen picture", () -> showsPng(viewer));
    }

    static void assertArrayEquals(byte[] expected, byte[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }

    @Test
    public void groupChatWithMentionsAndTextFromOthers() throws Exception {
        User a = user("gail"), b = user("gus"), c = user("gwen");
        String name = unique("书友会");
        int group = group(name, a, b, c);
        MainActivity app = as(a).get();
        openFromList(app, name);

        // Typing @ opens a member sheet. Choosing b inserts "@name " with a trailing space, ahead
        // of the rest of the text.
        type(app, "输入消息", "@");
        waitUntil("members", () -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                        t -> b.name.contentEquals(t.getText())) != null);
        clickInDialog(b.name);
        TextView input = (TextView) described(root(app), "输入消息");
        assertEquals("@" + b.name + " ", input.getText().toString());
        input.append("今晚见");
        click(app, "发送");
        waitFor("group text", () -> find(c, "group", group, "content", "@" + b.name + " 今晚见") != null);
        // The server records b's id in the message's mentions.
        assertEquals(b.id, find(c, "group", group, "content", "@" + b.name + " 今晚见").getJSONArray("mentions").getInt(0));

        send(c, "group", group, "我也来");
        app.pollChats();
        // A polled message from another member shows its sender's name in the window and appears
        // as "name：text" in the chat list.
        waitUntil("member's text with its sender", () -> inChat(app, "我也来") && inChat(app, c.name));
        waitUntil("and in the list", () -> showsText(app, c.name + "：我也来"));
    }

    @Test
    public void messageActionsCopyForwardDeleteForMeAndForEveryone() throws Exception {
        User a = user("fay"), b = user("fin");
        friends(a, b);
        String name = unique("转发群");
        int group = group(name, b, a);
        int chat = chat(b, a);
        send(b, "chat", chat, "要转发的话");
        // gone is later deleted by its sender, so the app must drop it on the next poll.
        int gone = send(b, "chat", chat, "对方撤回").getInt("id");

        MainActivity app = as(a).get();
        openFromList(app, b.name);
        waitUntil("history", () -> inChat(app, "对方撤回"));

        longPress(app, "要转发的话");
        chooseItem("复制");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("要转发的话", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(app, "要转发的话");
        chooseItem("转发");
        waitUntil("forward targets", () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                t -> (name + " · 群聊").contentEquals(t.getText())) != null);
        clickInDialog(name + " · 群聊");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("forwarded to the group", () -> find(b, "group", group, "content", "要转发的话") != null);

        sendText(app, "只删我这边");
        // Waiting until the sending label is gone means the delete acts on a delivered message.
        waitUntil("sent", () -> inChat(app, "只删我这边") && !inChat(app, "发送中"));
        longPress(app, "只删我这边");
        chooseItem("删除");
        // Deleting for me removes the bubble at once; checks below show it stays gone after a poll
        // and after reopening.
        assertFalse(inChat(app, "只删我这边"));

        call(b.token, "messages.delete", null, obj("id", gone));
        send(b, "chat", chat, "再来一条");
        app.pollChats();
        waitUntil("peer's delete and new text", () -> !inChat(app, "对方撤回") && inChat(app, "再来一条"));
        assertFalse(inChat(app, "只删我这边"));

        sendText(app, "说错了");
        waitFor("sent", () -> find(b, "chat", chat, "content", "说错了") != null);
        waitUntil("bubble", () -> inChat(app, "说错了") && !inChat(app, "发送中"));
        longPress(app, "说错了");
        // Deleting for everyone needs confirmation, then removes the message from b's history too.
        chooseItem("为所有人删除");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("deleted for everyone", () -> !inChat(app, "说错了"));
        assertEquals(null, find(b, "chat", chat, "content", "说错了"));

        // Reopening reloads history, and neither deletion comes back.
        app.onBackPressed();
        openFromList(app, b.name);
        waitUntil("history again", () -> inChat(app, "要转发的话"));
        assertFalse(inChat(app, "只删我这边"));
        assertFalse(inChat(app, "对方撤回"));
    }

    @Test
    public void windowControlsPinMuteAndDetail() throws Exception {
        User a = user("pia"), b = user("pat");
        friends(a, b);
        int chat = chat(b, a);
        MainActivity app = as(a).get();
        openFromList(app, b.name);
        // Pin and mute are toggled from the window's menu, whose labels flip with each state. The
        // server's settings for the chat must then show both set.
        tap(app, "更多");
        waitUntil("options", () -> showsText(app, "置顶聊天"));
        click(app, "置顶聊天");
        waitUntil("pinned", () -> showsText(app, "取消置顶"));
        click(app, "开启消息免打扰");
        waitUntil("muted", () -> showsText(app, "关闭消息免打扰"));
        JSONObject flags = (JSONObject) call(a.token, "chats.settings", "scope=chat&id=" + chat, null);
        assertTrue(flags.getBoolean("pinned") && flags.getBoolean("muted"));
        click(app, "取消置顶");
        waitUntil("unpinned", () -> showsText(app, "置顶聊天"));

        // Tapping the peer's name opens a detail page showing the SPX ID.
        click(app, b.name);
        assertTrue(showsText(app, "SPX ID " + b.id));
        app.onBackPressed();

        // The panel closed by an entry or a tap on the messages leaves the "+" as the toggle does.
        tap(app, "更多功能");
        // The icon's kind reads "keyboard" while the panel is open and "plus" once it closes.
        // Opening an entry's sheet and tapping near the bottom of the message scroll both close
        // it.
        assertEquals("keyboard", plusIcon(app));
        click(app, "定时发送");
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("plus", plusIcon(app));
        tap(app, "更多功能");
        ChatMessageScroll scroll = app.openChat().scroll;
        long now = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, scroll.getHeight() - 5, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, scroll.getHeight() - 5, 0));
        assertEquals("plus", plusIcon(app));
    }

    static String plusIcon(MainActivity a) {
        // Reads a field named kind from the button's drawable by reflection.
        return org.robolectric.util.ReflectionHelpers.getField(((android.widget.ImageView) described(root(a), "更多功能")).getDrawable(), "kind");
    }

    @Test
    public void theFirstMessageAFreshServerStoresArrivesLive() throws Exception {
        // Swaps in a fresh server for this test. The finally block stops it and puts the shared
        // one back.
        StubServer shared = server;
        server = startServer();
        try {
            ApiClient.setBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
            User a = user("eva"), b = user("eli");
            friends(a, b);
            int chat = chat(b, a);
            MainActivity app = as(a).get();
            openFromList(app, b.name);
            SharedPreferences prefs = app.getSharedPreferences("spx_main", Context.MODE_PRIVATE);
            // Waits for a stored chat_poll_ key, so the first poll has finished before b sends;
            // the message is the first this server stores.
            waitUntil("the first poll", () -> prefs.getAll().keySet().stream().anyMatch(k -> k.startsWith("chat_poll_")));
            send(b, "chat", chat, "第一条消息");
            app.pollChats();
            waitUntil("the message in the open window", () -> inChat(app, "第一条消息"));
            app.onBackPressed();
            // Back on the list, the row shows the new text.
            assertTrue(showsText(app, "第一条消息"));
        } finally {
            server.stop();
            server = shared;
        }
    }

    // ---------------------------------------------------------------- the outbox's retry and failure branches

    /** Forwards 127.0.0.1:port to the stand-in; down() refuses and cuts connections until up(). */
    static final class Proxy implements Closeable {
        /**
         * Fixed for the proxy's life: up() binds the same port again, so the app's base URL stays
         * valid.
         */
        final int port;
        private ServerSocket listener;
        /**
         * Every client and upstream socket accepted so far, guarded by its own lock, so down() can
         * cut live connections.
         */
        private final List<Socket> open = new ArrayList<>();

        Proxy() throws Exception {
            // Port 0 takes any free port, bound to loopback only with a backlog of 50.
            listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            port = listener.getLocalPort();
            accept(listener);
        }

        /**
         * Runs one daemon accept loop per listener. Each client gets its own upstream connection
         * and two pipe threads; closing the listener makes accept() throw and ends the loop.
         */
        private void accept(ServerSocket socket) {
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        Socket upstream = new Socket("127.0.0.1", server.port());
                        synchronized (open) {
                            open.add(client);
                            open.add(upstream);
                        }
                        pipe(client, upstream);
                        pipe(upstream, client);
                    }
                } catch (Exception closed) {
                    // down
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /**
         * Copies bytes one way until end of stream or an error, then closes both sockets so the
         * opposite pipe ends too.
         */
        private static void pipe(Socket from, Socket to) {
            Thread t = new Thread(() -> {
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    in.transferTo(out);
                } catch (Exception ignored) {
                }
                try {
                    from.close();
                    to.close();
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        void down() throws Exception {
            // Closes the listener first so no new connection comes in, then every tracked socket,
            // which breaks requests in flight.
            listener.close();
            synchronized (open) {
                for (Socket s : open) s.close();
                open.clear();
            }
        }

        void up() throws Exception {
            listener = new ServerSocket();
            // SO_REUSEADDR must be set before bind(), or rebinding the old port can fail while its
            // closed sockets linger.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            accept(listener);
        }

        @Override public void close() {
            try {
                down();
            } catch (Exception ignored) {
            }
        }
    }

    @Test
    public void sendWhileTheServerIsDownRetriesThenFailsAndSucceedsOnRetry() throws Exception {
        User a = user("ria"), b = user("rob");
        friends(a, b);
        int chat = chat(b, a);
        // Sixty messages, so loading the history takes more than one page.
        for (int i = 1; i <= 60; i++) send(b, "chat", chat, "第" + i + "条");
        try (Proxy proxy = new Proxy()) {
            // The app speaks HTTPS to the proxy, which forwards the encrypted bytes unchanged.
            ApiClient.setBaseUrl(RuntimeEnvironment.getApplication(), "https://127.0.0.1:" + proxy.port);
            MainActivity app = as(a).get();
            openFromList(app, b.name);
            waitUntil("two history pages", () -> inChat(app, "第1条") && inChat(app, "第60条"));

            proxy.down();
            app.onBackPressed();
            // With the proxy down, the window is reopened directly and must show the cached
            // history.
            app.openChatWindow(0, String.valueOf(chat), b.name, "", String.valueOf(b.id), "");
            waitUntil("the cached history while offline", () -> inChat(app, "第60条"));
            sendText(app, "短暂断线");
            // The first attempt fails and the row stays pending with a network reason. Once the
            // proxy is up again, the automatic retry delivers it.
            waitLong("first attempt failed", () -> inChat(app, "发送中… · 网络"));
            proxy.up();
            waitLong("delivered by the automatic retry", () -> inChat(app, "短暂断线") && !inChat(app, "发送中"));
            assertNotNull(find(b, "chat", chat, "content", "短暂断线"));

            proxy.down();
            sendText(app, "离线消息");
            // With the proxy kept down, the retries run out and the row shows a network failure.
            waitLong("failed after the retries", () -> inChat(app, "发送失败：网络"));
            proxy.up();
            // Tapping the failed message and confirming sends it again; exactly one copy must
            // remain afterwards.
            click(app, "离线消息");
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            waitFor("delivered on retry", () -> find(b, "chat", chat, "content", "离线消息") != null);
            waitUntil("failed row gone", () -> !inChat(app, "发送失败"));
            assertEquals(1, countText(app, "离线消息"));
        }
    }

    static int countText(MainActivity a, String text) {
        // An array, so the lambda can update the count.
        int[] count = {0};
        // The predicate counts exact matches and answers false, so the search never stops at a
        // match.
        find(root(a), TextView.class, t -> {
            if (text.contentEquals(t.getText())) count[0]++;
            return false;
        });
        return count[0];
    }

    @Test
    public void aRefusedSendFailsAtOnceAndCanBeDiscarded() throws Exception {
        User a = user("uma"), b = user("uli");
        friends(a, b);
        chat(b, a);
        MainActivity app = as(a).get();
        openFromList(app, b.name);
        // Unfriends the pair directly in the server's state while holding its lock, while the
        // window stays open.
        synchronized (server.lock) {
            Social.of(server).unfriend(a.id, b.id);
        }
        sendText(app, "还在吗");
        // The server's refusal fails the send at once and shows its reason.
        waitUntil("refused", () -> inChat(app, "发送失败：对方不是你的好友，无法发送消息"));
        click(app, "还在吗");
        // The negative button on the failed message discards it.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitUntil("discarded", () -> !inChat(app, "还在吗"));
    }
}
