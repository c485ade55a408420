/*
 * Drives the app under Robolectric as one user while other users act over the API, covering
 * scheduled sends, personal and group auto-replies, and shared product and group cards. Each test
 * builds its users, friendships and groups with the ChatsTest helpers and opens a conversation.
 * Features are reached through the "+" panel, whose sheet is read back as the latest dialog.
 * Server time is moved with clock(), so schedules and cooldowns are crossed without waiting.
 * Outcomes are checked in the app's views or popup notice, and in the history fetched from the
 * server.
 */
package com.belralix.chat;

import static com.belralix.chat.ChatsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Scheduled messages, auto-reply and group bot rules, product and group cards. */
public class ChatExtrasTest extends AppTestBase {
    /**
     * Launches a fresh activity logged in as u and keeps only the activity, so a test that must
     * tear it down calls as() directly instead.
     */
    private MainActivity app(User u) throws Exception {
        return as(u).get();
    }

    /** The text fields of the sheet shown last, top to bottom. */
    private static List<EditText> fields(View v, List<EditText> out) {
        // Walks the tree depth first, parent before children, so indexes follow layout order and
        // field(0) is the sheet's first input.
        if (v instanceof EditText) out.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static EditText field(int index) {
        return fields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).get(index);
    }

    /**
     * Reads AppNotice's private static popup by reflection and reports whether its text contains
     * the given text. It answers false when no popup exists and expects the content view to be a
     * TextView.
     */
    private static boolean notice(String text) throws ReflectiveOperationException {
        java.lang.reflect.Field f = AppNotice.class.getDeclaredField("popup");
        f.setAccessible(true);
        PopupWindow p = (PopupWindow) f.get(null);
        return p != null && ((TextView) p.getContentView()).getText().toString().contains(text);
    }

    /**
     * True only while the latest dialog is still showing, so a dismissed sheet counts as gone.
     */
    private static boolean sheetShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), TextView.class, t -> t.getText().toString().contains(text)) != null;
    }

    /**
     * Opens the "+" panel, picks the entry by its text and blocks until the sheet shows the given
     * text, so later field() and clickInDialog() calls reach that sheet.
     */
    private static void panel(MainActivity a, String entry, String sheet) {
        tap(a, "更多功能");
        click(a, entry);
        waitUntil(sheet, () -> sheetShows(sheet));
    }

    /**
     * Moves the server's chat clock by this many seconds through the operator endpoint.
     */
    private static void clock(int seconds) throws Exception {
        http(server.baseUrl() + "/operator?op=chat_clock", null, obj("seconds", seconds));
    }

    /** The call is refused with this status. */
    private static void refused(int status, User u, String action, JSONObject body) throws Exception {
        // Expects call() to throw an AssertionError whose message carries the response's code.
        // fail() also throws AssertionError, but its message has no code, so an accepted call
        // still fails the test.
        try {
            call(u.token, action, null, body);
            fail(action + " was accepted");
        } catch (AssertionError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"code\":" + status));
        }
    }

    /**
     * Counts exact content matches over the whole paged history as u sees it.
     */
    private static int count(User u, String scope, int id, String content) throws Exception {
        JSONArray all = history(u, scope, id);
        int n = 0;
        for (int i = 0; i < all.length(); i++) if (content.equals(all.getJSONObject(i).optString("content"))) n++;
        return n;
    }

    /**
     * Fills the scheduling sheet's first field and confirms, keeping the sheet's default send
     * time.
     */
    private static void schedule(MainActivity a, String text) throws Exception {
        panel(a, "定时发送", "确认定时发送");
        field(0).setText(text);
        clickInDialog("确认定时发送");
    }

    @Test
    public void scheduledMessageArrivesAtItsTimeCanBeCancelledAndMustBeAhead() throws Exception {
        User a = user("sam"), b = user("sue");
        friends(a, b);
        int chat = chat(a, b);
        MainActivity app = app(a);
        openFromList(app, b.name);

        // This first message is cancelled from the list sheet, so it must never reach b even after
        // the clock passes its time.
        schedule(app, "取消我");
        waitUntil("scheduled", () -> !sheetShows("确认定时发送"));
        panel(app, "定时发送", "查看当前会话的定时消息");
        clickInDialog("查看当前会话的定时消息");
        waitUntil("list", () -> sheetShows("待发送"));
        assertTrue(sheetShows("取消我"));
        clickInDialog("取消这条定时消息");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("cancelled", () -> sheetShows("已取消"));
        ShadowDialog.getLatestDialog().dismiss();

        schedule(app, "准时到达");
        waitUntil("scheduled", () -> !sheetShows("确认定时发送"));
        // Not yet due: b gets it only after the clock moves 360 seconds, past the default send
        // time.
        assertNull(ChatsTest.find(b, "chat", chat, "content", "准时到达"));
        clock(360);
        waitFor("sent at its time", () -> ChatsTest.find(b, "chat", chat, "content", "准时到达") != null);
        assertNull(ChatsTest.find(b, "chat", chat, "content", "取消我"));

        // The sheet's default time (about 5 min ahead of this clock) is now behind the server's.
        schedule(app, "太近了");
        // The refusal comes as a notice and leaves the sheet open.
        waitFor("refused", () -> notice("请选择至少 30 秒后的时间"));
        assertTrue(sheetShows("确认定时发送"));
        // Two entries remain, the cancelled one and, at index 1, the delivered one; the refused
        // attempt added none.
        JSONArray list = (JSONArray) call(a.token, "chat.schedule.list", "scope=chat&target_id=" + b.id, null);
        assertEquals(2, list.length());
        assertEquals("sent", list.getJSONObject(1).getString("status"));
        // The same client_message_id sent twice must give one schedule, so both creates return the
        // same id.
        JSONObject again = obj("scope", "chat", "target_id", b.id, "content", "一次", "message_type", "text", "media_url", "",
                "client_message_id", unique("s"), "send_at_epoch", list.getJSONObject(1).getLong("send_at_epoch") + 600);
        assertEquals(((JSONObject) call(a.token, "chat.schedule.create", null, again)).getInt("id"),
                ((JSONObject) call(a.token, "chat.schedule.create", null, again)).getInt("id"));
    }

    @Test
    public void personalAutoReplyAnswersAFriendOncePerCooldownAndNeverAReply() throws Exception {
        User a = user("ada"), b = user("ben");
        friends(a, b);
        int chat = chat(a, b);
        // ada's own rule has an empty keyword and must still stay silent when ben's auto-reply
        // arrives.
        call(a.token, "chat.rules.save", null, obj("id", 0, "group_id", 0, "enabled", true, "keyword", "",
                "match_mode", "contains", "reply_text", "ada 的自动回复", "cooldown_seconds", 30));
        MainActivity app = app(b);
        openFromList(app, a.name);
        panel(app, "自动回复", "我的自动回复");
        field(0).setText("我在开会，稍后回复");
        clickInDialog("保存设置");
        waitFor("saved", () -> notice("自动回复设置已保存"));

        // Two messages within the cooldown get one reply.
        send(a, "chat", chat, "在吗");
        send(a, "chat", chat, "还在吗");
        assertEquals(1, count(a, "chat", chat, "我在开会，稍后回复"));
        assertEquals(0, count(a, "chat", chat, "ada 的自动回复"));
        // After a poll, ben's open window marks the reply as an auto-reply.
        waitUntil("shown as an auto-reply", () -> {
            app.pollChats();
            return inChat(app, "我在开会，稍后回复") && inChat(app, "自动回复");
        });
        // Moving the clock 61 seconds ends the cooldown, so the third message gets a second reply.
        clock(61);
        send(a, "chat", chat, "第三条");
        assertEquals(2, count(a, "chat", chat, "我在开会，稍后回复"));
    }

    @Test
    public void groupKeywordRuleAnswersInTheGroupAndOnlyTheOwnerSetsIt() throws Exception {
        User o = user("olga"), m = user("mia");
        String name = unique("咖啡群");
        int group = group(name, o, m);
        MainActivity app = app(o);
        openFromList(app, name);
        panel(app, "自动回复", "群机器人");
        clickInDialog("添加触发词规则");
        waitUntil("editor", () -> sheetShows("编辑群回复规则"));
        // field(0) is the trigger word and field(1) the reply.
        field(0).setText("营业时间");
        field(1).setText("每天 9:00-18:00");
        clickInDialog("保存设置");
        waitFor("saved", () -> notice("自动回复设置已保存"));

        // Only the second message contains the keyword, so exactly one reply follows, posted under
        // the owner's id.
        send(m, "group", group, "你好");
        send(m, "group", group, "请问营业时间是？");
        JSONArray all = history(m, "group", group);
        JSONObject reply = all.getJSONObject(all.length() - 1);
        assertEquals("每天 9:00-18:00", reply.getString("content"));
        assertEquals(o.id, reply.getInt("sender_id"));
        assertEquals(1, count(m, "group", group, "每天 9:00-18:00"));
        // A plain member saving a rule for the group is refused with 403.
        refused(403, m, "chat.rules.save", obj("id", 0, "group_id", group, "enabled", true, "keyword", "x",
                "match_mode", "exact", "reply_text", "y", "cooldown_seconds", 60));
    }

    @Test
    public void productAndGroupCardsAreSharedAndTheCardJoinsTheGroup() throws Exception {
        User a = user("amy"), b = user("bo"), c = user("cy");
        friends(a, b);
        String name = unique("跑步群");
        int group = group(name, a);
        chat(a, b);
        ActivityController<MainActivity> first = as(a);
        MainActivity app = first.get();
        String shop = unique("咖啡店");
        MallTest.openShop(a.token, shop);
        // Priced 33.5 with 5 in stock; b later sees the price as ¥33.50 CNY and the stock as 5.
        int product = MallTest.publish(a.token, "手冲咖啡豆", "physical", new Object[]{"标准", "33.5", 5, "黑"});
        app.shareProductCard(obj("id", product, "name", "手冲咖啡豆"));
        waitUntil("targets", () -> sheetShows(b.name));
        clickInDialog(b.name);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("product sent", () -> notice("商品卡已发送"));

        openFromList(app, name);
        // The group card is sent from the group's own window to b, listed there as a friend.
        panel(app, "分享群组", b.name + " · 好友");
        clickInDialog(b.name + " · 好友");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("card sent", () -> notice("群组卡片已发送"));
        // The sender's activity is torn down before b's app is launched.
        first.pause().stop().destroy();

        MainActivity peer = app(b);
        openFromList(peer, a.name);
        waitUntil("both cards", () -> inChat(peer, "手冲咖啡豆") && inChat(peer, "¥33.50 CNY") && inChat(peer, name));
        click(peer, "手冲咖啡豆");
        waitUntil("the product's page", () -> showsText(peer, "商品详情") && showsText(peer, "库存 5 件") && showsText(peer, shop));
        peer.onBackPressed();
        // After the product goes offline, tapping the same card gives a not-found notice instead
        // of the page.
        call(a.token, "merchant.product.offline", null, obj("id", product));
        click(peer, "手冲咖啡豆");
        waitFor("gone", () -> notice("商品不存在或已下架"));
        // The card's join button opens that group's window (type 1), and the group then appears in
        // b's groups.
        click(peer, "加入群聊");
        waitUntil("in the group", () -> peer.openChat() != null && peer.openChat().type == 1 && peer.openChat().id == group);
        assertTrue(((JSONArray) call(b.token, "groups", null, null)).toString().contains(name));
    }
}
