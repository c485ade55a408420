/*
 * Drives the chat app through Robolectric the way a user would, and calls the stub server
 * directly, to check friend search and adding, remarks that rename a group sender, member search,
 * leaving and removal, QR-code adding of friends and groups, and the server's refusal rules. The
 * static helpers search every window that WindowManagerGlobal tracks, so they reach dialogs and
 * popups that a lookup under the activity's root would miss. Each action idles the main looper so
 * that click handlers and posted work finish before the next step. Server state is read under
 * server.lock, and shared helpers such as user, group, send and history come from ChatsTest.
 */
package com.belralix.chat;

import static com.belralix.chat.ChatsTest.as;
import static com.belralix.chat.ChatsTest.call;
import static com.belralix.chat.ChatsTest.group;
import static com.belralix.chat.ChatsTest.history;
import static com.belralix.chat.ChatsTest.inChat;
import static com.belralix.chat.ChatsTest.obj;
import static com.belralix.chat.ChatsTest.openFromList;
import static com.belralix.chat.ChatsTest.send;
import static com.belralix.chat.ChatsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Chats;
import stubserver.Social;

/** Contacts and friend profile with remarks, conversation detail and group members, QR codes. */
public class ContactsTest extends AppTestBase {

    /** A view in any window (activity, dialogs, the notice popup), topmost window first. */
    static <T extends View> T anywhere(Class<T> type, Predicate<T> match) {
        // Walking the window roots from the last one added back to the first lets a dialog or
        // popup over the activity win over a matching view beneath it.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            T found = find(windows.get(i), type, match);
            if (found != null) return found;
        }
        // No window holds a match; callers turn this null into an assertion failure.
        return null;
    }

    static boolean shows(String text) {
        // This is a substring test, so a line like the remark prefix followed by a name counts,
        // whereas tapAnywhere needs the whole text to match.
        return anywhere(TextView.class, t -> t.getText().toString().contains(text)) != null;
    }

    static void tapAnywhere(String text) {
        View v = anywhere(TextView.class, t -> text.contentEquals(t.getText()));
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling runs whatever the click posted, so the next lookup sees the new screen or dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void typeAnywhere(String hint, String value) {
        // The field is found by its hint rather than its text, so this works on an empty input.
        EditText input = anywhere(EditText.class, e -> hint.contentEquals(e.getHint()));
        assertNotNull("no field " + hint, input);
        input.setText(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // idleFor advances the looper's clock and fires delayed posts such as a typing debounce,
        // while plain idle only runs work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Taps the line showing the current remark (or the prompt when none is set), types into the
     * field hinted "remark", and confirms. It then waits for the prompt when the remark is empty
     * (cleared), or for the "remark: " prefix plus the new value otherwise.
     */
    static void setRemark(String current, String remark) {
        tapAnywhere(current);
        typeAnywhere("备注", remark);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("remark saved", () -> shows(remark.isEmpty() ? "点击设置备注" : "备注：" + remark));
    }

    /** The error reply of a refused call. */
    static String refused(ChatsTest.User u, String action, JSONObject body) throws Exception {
        // ChatsTest.call reports a refused action by throwing AssertionError, and that error's
        // message is returned; callers look in it for a 403 code.
        try {
            call(u.token, action, null, body);
        } catch (AssertionError e) {
            return e.getMessage();
        }
        // Reached only when the call returned normally, which means the action was accepted.
        throw new AssertionError(action + " was accepted");
    }

    // ---------------------------------------------------------------- through the app

    @Test
    public void findByIdAddAndRemarkRenamesTheSenderInGroupChats() throws Exception {
        ChatsTest.User a = user("ka"), b = user("kb");
        MainActivity app = as(a).get();
        click(app, "联系人");
        waitUntil("contacts", () -> showsText(app, "暂无好友"));
        // Searches by the numeric user id rather than a name, so the user-search section has to
        // resolve ids.
        type(app, "搜索姓名、备注、SPX ID 或用户 ID", String.valueOf(b.id));
        // Moves the looper clock past the search delay so the query is actually sent.
        idleFor(400);
        waitUntil("user found by id", () -> showsText(app, "用户搜索结果") && showsText(app, b.name));
        click(app, b.name);
        waitUntil("profile", () -> showsText(app, "添加到通讯录"));
        click(app, "添加到通讯录");
        waitUntil("added", () -> showsText(app, "点击设置备注"));
        // The lock keeps the read consistent with the server threads that handle the app's
        // requests.
        synchronized (server.lock) {
            assertTrue(Social.of(server).areFriends(a.id, b.id));
        }

        String name = unique("读书会");
        // The message is sent before the remark exists, yet it later appears under the remark, so
        // sender names are resolved when shown rather than when sent.
        send(b, "group", group(name, a, b), "大家好");
        setRemark("点击设置备注", "老王");
        app.onBackPressed();
        // Clearing the search brings back the full chat list, where the group appears.
        type(app, "搜索姓名、备注、SPX ID 或用户 ID", "");
        waitUntil("group listed", () -> showsText(app, name));
        click(app, name);
        waitUntil("sender under the remark", () -> inChat(app, "大家好") && inChat(app, "老王") && !inChat(app, b.name));

        // Tapping the group name in the open chat opens the group detail.
        click(app, name);
        click(app, "群成员");
        // The owner's entry carries a two-space marker suffix, which tells the member list has
        // loaded.
        waitUntil("members", () -> shows(a.name + "  · 群主"));
        tapAnywhere("老王");
        waitUntil("profile", () -> shows("备注：老王"));
        // An empty remark clears it, and setRemark then waits for the prompt to return.
        setRemark("备注：老王", "");
        app.onBackPressed();
        app.onBackPressed();
        waitUntil("sender under the nickname again", () -> inChat(app, b.name) && !inChat(app, "老王"));
    }

    @Test
    public void groupDetailFindsAMemberBySearchAndLeaving() throws Exception {
        ChatsTest.User a = user("la"), b = user("lb"), c = user("lc");
        String name = unique("羽毛球");
        int g = group(name, a, b, c);
        MainActivity app = as(b).get();
        openFromList(app, name);
        click(app, name);
        // The group number is zero-padded to six digits, e.g. id 42 is shown as "000042".
        waitUntil("detail", () -> showsText(app, "3 位成员 · 群号 " + String.format("%06d", g)));
        click(app, "群成员");
        waitUntil("members", () -> shows(a.name + "  · 群主") && shows(c.name));
        // b is a plain member, so no remove button may appear.
        assertFalse("only the owner removes", shows("移出群聊"));

        // Dropping the first character searches by part of the name.
        typeAnywhere("搜索群成员", c.name.substring(1));
        // Plain idle in a wall-clock loop never advances the Robolectric clock, so a debounced
        // search cannot fire during these 500 ms; a still being listed afterwards proves the
        // search waits.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the search waits for typing to pause", shows(a.name));
        // Advancing 300 ms fires the pending search.
        idleFor(300);
        waitUntil("found by search", () -> shows(c.name) && !shows(a.name) && !shows(b.name));
        // Closes the member dialog before leaving the group.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);

        click(app, "退出群聊");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Leaving closes the open chat and shows the not-in-group notice.
        waitUntil("left", () -> app.openChat() == null && shows("你已不在该群聊中"));
        synchronized (server.lock) {
            assertFalse(Chats.of(server).inGroup(b.id, g));
        }
        // The leave is recorded as a system message in the group history that a still sees.
        assertTrue(history(a, "group", g).toString().contains(b.name + " 退出了群聊"));
    }

    @Test
    public void theOwnerRemovesAMemberFoundBySearch() throws Exception {
        ChatsTest.User a = user("ra"), b = user("rb"), c = user("rc");
        String name = unique("篮球队");
        int g = group(name, a, b, c);
        MainActivity app = as(a).get();
        openFromList(app, name);
        click(app, name);
        click(app, "群成员");
        typeAnywhere("搜索群成员", c.name);
        idleFor(300);
        // a owns the group, so the remove button is offered on the found member.
        waitUntil("found by search", () -> shows(c.name) && !shows(a.name) && shows("移出群聊"));
        tapAnywhere("移出群聊");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The search still filters for c, so removing c leaves no matching member.
        waitUntil("removed", () -> shows("没有匹配的成员"));
        synchronized (server.lock) {
            assertFalse(Chats.of(server).inGroup(c.id, g));
        }
    }

    @Test
    public void qrCodeOfOneUserAddsTheFriendForTheOther() throws Exception {
        ChatsTest.User a = user("qa"), b = user("qb");
        ActivityController<MainActivity> first = as(a);
        click(first.get(), "联系人");
        click(first.get(), "我的二维码");
        // The QR image is found by its content description.
        ImageView image = (ImageView) ChatsTest.described(root(first.get()), "我的二维码");
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are copied row by row into an array that ZXing's
        // RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The first user's activity is torn down before signing in as b.
        first.pause().stop().destroy();

        MainActivity app = as(b).get();
        click(app, "联系人");
        scan(app, payload);
        // Adding by scan opens a's profile, with the remark prompt and a's id label.
        waitUntil("friend added", () -> showsText(app, "点击设置备注") && showsText(app, "SPX ID " + a.id));
        synchronized (server.lock) {
            assertTrue(Social.of(server).areFriends(a.id, b.id));
        }
        app.onBackPressed();
        // A payload that is not in the app's own format gives the unrecognised-code notice.
        scan(app, "https://example.com/not-ours");
        waitUntil("unknown payload", () -> shows("二维码内容无法识别"));
        // A well-formed user payload whose id matches nobody gives the user-not-found notice.
        scan(app, "spx:user:99999999");
        waitUntil("nobody", () -> shows("未找到二维码对应的用户"));

        String name = unique("扫码群");
        int g = group(name, a);
        // A group payload opens a preview with the member count and join prompt; joining needs a
        // further tap.
        scan(app, "spx:group:" + g);
        waitUntil("group preview", () -> showsText(app, "1 位成员 · 群号 " + String.format("%06d", g)) && showsText(app, "查看群组并选择加入"));
        click(app, "加入群聊");
        waitUntil("joined and opened", () -> app.openChat() != null && app.openChat().id == g);
        synchronized (server.lock) {
            assertTrue(Chats.of(server).inGroup(b.id, g));
        }
    }

    /** Starts the scanner from the contacts tab and hands its result in as the host would. */
    static void scan(MainActivity app, String text) {
        click(app, "扫一扫");
        // Takes the next activity started for a result, checks that it targets QrScanActivity, and
        // answers it with RESULT_OK and the text under EXTRA_SCAN_RESULT.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(QrScanActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(QrScanActivity.EXTRA_SCAN_RESULT, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void remarksStayWithTheirOwnerAndOnlyTheOwnerRemovesMembers() throws Exception {
        ChatsTest.User a = user("ra"), b = user("rb"), c = user("rc");
        String name = unique("规则群");
        int g = group(name, a, b, c);
        // Setting a remark before the two are friends is refused with 403.
        assertTrue(refused(a, "contacts.remark", obj("user_id", b.id, "remark", "老王")).contains("\"code\":403"));
        call(a.token, "contacts.add", null, obj("user_id", b.id));
        call(a.token, "contacts.remark", null, obj("user_id", b.id, "remark", "老王"));
        send(b, "group", g, "早");
        // Display names depend on the viewer: a sees the remark, while c, who set none, sees b's
        // own name.
        assertEquals("老王", history(a, "group", g).getJSONObject(0).getString("display_name"));
        assertEquals(b.name, history(c, "group", g).getJSONObject(0).getString("display_name"));

        MainActivity app = as(c).get();
        openFromList(app, name);
        // c is not the owner, so removing a member is refused with 403.
        assertTrue(refused(c, "groups.remove_member", obj("group_id", g, "user_id", b.id)).contains("\"code\":403"));
        call(a.token, "groups.remove_member", null, obj("group_id", g, "user_id", c.id));
        click(app, name);
        // Opening the group after c was removed closes the chat and shows the not-in-group notice.
        waitUntil("removed member is told", () -> app.openChat() == null && shows("你已不在该群聊中"));
    }
}
