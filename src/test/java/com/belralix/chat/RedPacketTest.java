/*
 * Tests the red-packet flow end to end against the test server: a funded payer sends a packet from
 * the chat composer, other members claim shares, the sender sees claim notices and details,
 * refusals leave the balance untouched, and an unclaimed rest is refunded once the packet clock is
 * moved forward. The helpers payer, pay, claim and anyWindowShows are static and package-visible,
 * so other tests can reuse them. Each test drives one activity at a time per user and destroys it
 * before switching users. Balances are read straight from the server's wallet to check the amounts
 * the UI shows.
 */
package com.belralix.chat;

import static com.belralix.chat.ChatsTest.as;
import static com.belralix.chat.ChatsTest.call;
import static com.belralix.chat.ChatsTest.described;
import static com.belralix.chat.ChatsTest.group;
import static com.belralix.chat.ChatsTest.history;
import static com.belralix.chat.ChatsTest.inChat;
import static com.belralix.chat.ChatsTest.obj;
import static com.belralix.chat.ChatsTest.openFromList;
import static com.belralix.chat.ChatsTest.tap;
import static com.belralix.chat.ChatsTest.user;
import static com.belralix.chat.WalletTest.balance;
import static com.belralix.chat.WalletTest.clickIn;
import static com.belralix.chat.WalletTest.dialog;
import static com.belralix.chat.WalletTest.dialogShows;
import static com.belralix.chat.WalletTest.press;
import static com.belralix.chat.WalletTest.typeIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Wallet;

/** Red packets sent from the chat window, claimed, refused, expired and refunded. */
public class RedPacketTest extends AppTestBase {

    /** A user with 10 SPX001 and the payment password 123456. */
    static ChatsTest.User payer(String prefix) throws Exception {
        // The payer is funded with 10 SPX001 through the operator deposit call, so every test
        // below starts from a balance of exactly 10.
        ChatsTest.User u = user(prefix);
        ChatsTest.http(server.baseUrl() + "/operator?op=deposit", null, obj("user_id", u.id, "symbol", "SPX001", "amount", "10"));
        // The wallet is changed directly, under the same server.lock that guards every direct
        // Wallet access in these tests.
        synchronized (server.lock) {
            Wallet.of(server).setPaymentPassword(u.id, "123456");
        }
        return u;
    }

    /** Fills the open composer and pays with the password. */
    static void pay(MainActivity app, String amount, String count, String password) {
        // Fields are found by their hint texts, so a changed hint in the composer breaks this
        // helper. The amount field is found by its "0.00" hint and the count field by its range
        // hint.
        type(app, "0.00", amount);
        type(app, "1–100 个", count);
        click(app, "塞进红包");
        // The payment dialog opens only after the send button is pressed. It is recognised by its
        // deduction notice, which keeps an older dialog from being mistaken for it.
        waitUntil("payment dialog", () -> ShadowDialog.getLatestDialog() != null && dialogShows(dialog(), "将从钱包扣除总金额"));
        Dialog pay = dialog();
        typeIn(pay, "输入六位数字支付密码", password);
        press(pay);
    }

    /** Some window (activity, dialog, notice popup) shows this text. */
    static boolean anyWindowShows(String text) {
        // Reads WindowManagerGlobal's private mViews list by reflection. That list holds the root
        // view of every attached window, so text in a dialog or popup is found even though it is
        // not under the activity's own view tree.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : roots) {
            if (find(root, TextView.class, t -> t.getText().toString().contains(text)) != null) return true;
        }
        return false;
    }

    /** Opens the group as u, taps the card and the coin; returns the amount the popup shows. */
    static BigDecimal claim(ChatsTest.User u, String group, String senderName) throws Exception {
        // Each claim runs in its own activity signed in as u, so the claims of several users in
        // one test do not share UI state.
        ActivityController<MainActivity> controller = as(u);
        MainActivity app = controller.get();
        openFromList(app, group);
        waitUntil("card", () -> inChat(app, "恭喜发财，大吉大利"));
        tap(app, "SPX001 红包，点击领取或查看详情");
        Dialog popup = dialog();
        waitUntil("claimable", () -> dialogShows(popup, "发来一份好心意") && dialogShows(popup, senderName + "的红包"));
        // The open button is located by its content description rather than by visible text.
        described(popup.getWindow().getDecorView(), "拆红包").performClick();
        waitUntil("claimed", () -> dialogShows(popup, "已领取，心意已到账"));
        // The returned value is u's whole SPX001 balance, so it equals the claimed share only for
        // a claimer who held no SPX001 before.
        BigDecimal got = balance(u.id, "SPX001");
        // The popup's amount must match the balance written without trailing zeros, for example
        // 0.50 becomes "0.5".
        assertTrue(dialogShows(popup, got.stripTrailingZeros().toPlainString()));
        waitUntil("own claim notice", () -> inChat(app, "你领取了" + senderName + "的红包"));
        // Destroys this activity before returning, so the next as() call starts a fresh one for
        // the next user.
        controller.pause().stop().destroy();
        return got;
    }

    @Test
    public void groupPacketOfThreeSharesIsClaimedByTwoMembers() throws Exception {
        // Only a is funded. b and c start without a deposit, which is what lets claim's balance
        // stand for each share.
        ChatsTest.User a = payer("hong"), b = user("bao"), c = user("cai");
        String name = unique("红包群");
        group(name, a, b, c);
        ActivityController<MainActivity> sender = as(a);
        MainActivity app = sender.get();
        openFromList(app, name);
        tap(app, "更多功能");
        click(app, "红包");
        assertTrue(showsText(app, "发群红包") && showsText(app, "每人随机金额，试试谁的手气最好"));
        // Sends 3 SPX001 split into 3 random shares, paid with the password that payer set.
        pay(app, "3", "3", "123456");
        waitUntil("card in the chat", () -> inChat(app, "恭喜发财，大吉大利") && !showsText(app, "塞进红包"));
        waitUntil("and in the list", () -> showsText(app, "[红包] 恭喜发财，大吉大利"));
        // A balance of 10 minus the 3 sent leaves 7, debited as soon as the packet is sent.
        assertEquals(0, new BigDecimal("7").compareTo(balance(a.id, "SPX001")));
        sender.pause().stop().destroy();

        BigDecimal toB = claim(b, name, a.name);
        BigDecimal toC = claim(c, name, a.name);
        // Both shares must be positive, and two of the three random shares must sum to less than
        // the total of 3, because the third share stays unclaimed.
        assertTrue(toB.signum() > 0 && toC.signum() > 0 && toB.add(toC).compareTo(new BigDecimal("3")) < 0);

        MainActivity back = as(a).get();
        openFromList(back, name);
        waitUntil("claim notices", () -> inChat(back, b.name + "领取了你的红包") && inChat(back, c.name + "领取了你的红包"));
        // Picks the notice for c's claim by its leading name, so the click below opens that
        // notice's span and not b's.
        TextView notice = find(back.openChat().list, TextView.class, t -> t.getText().toString().startsWith(c.name + "领取了"));
        Spanned text = (Spanned) notice.getText();
        // Invokes the first clickable span's handler directly instead of tapping the TextView,
        // then idles the main looper so the popup it posts is shown.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(notice);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog popup = dialog();
        waitUntil("detail", () -> dialogShows(popup, "查看领取详情 ›"));
        clickIn(popup, "查看领取详情 ›");
        // The detail must report 2 of 3 claimed out of a 3 SPX001 total, and list each claimer's
        // amount in the same zero-stripped form that claim used.
        waitUntil("both claims", () -> dialogShows(popup, "已领取 2 / 3 个 · 共 3 SPX001")
                && dialogShows(popup, toB.stripTrailingZeros().toPlainString() + " SPX001")
                && dialogShows(popup, toC.stripTrailingZeros().toPlainString() + " SPX001"));
    }

    @Test
    public void wrongPaymentPasswordAndAmountOverTheBalanceAreRefused() throws Exception {
        ChatsTest.User a = payer("rui"), b = user("ren");
        ChatsTest.friends(a, b);
        // The chat id is kept to check, at the end, that no message was posted into it.
        int chat = ChatsTest.chat(a, b);
        MainActivity app = as(a).get();
        openFromList(app, b.name);
        tap(app, "更多功能");
        click(app, "红包");
        // The wrong password 654321 against the 123456 that payer set must be refused.
        pay(app, "1", "1", "654321");
        waitUntil("wrong password refused", () -> anyWindowShows("支付密码错误"));
        pay(app, "100", "1", "123456");
        // The second attempt asks for 100 while only 10 are held. anyWindowShows is used because
        // the error may appear in a window other than the activity.
        waitUntil("over the balance refused", () -> anyWindowShows("余额不足"));
        // The composer stays open after both refusals, and the checks below confirm that the
        // balance is still 10 and the chat history is empty.
        assertTrue(showsText(app, "塞进红包"));
        assertEquals(0, BigDecimal.TEN.compareTo(balance(a.id, "SPX001")));
        assertEquals(0, history(a, "chat", chat).length());
    }

    @Test
    public void anUnclaimedRestIsRefundedAfterTheExpiry() throws Exception {
        ChatsTest.User a = payer("tui"), b = user("tao");
        int group = group(unique("过期群"), a, b);
        // Creates the packet through the API instead of the UI. The random mode splits 1 SPX001
        // into 2 shares, and request_id is made unique for each run.
        JSONObject sent = (JSONObject) call(a.token, "redpackets.create", null, obj("request_id", unique("r"), "scope", "group",
                "target_id", group, "mode", "random", "count", 2, "amount", "1", "greeting", "过期测试", "symbol", "SPX001",
                "payment_password", "123456"));
        String id = sent.getJSONObject("packet").getString("id");
        // b claims one share through the API, and my_amount is that share.
        BigDecimal toB = new BigDecimal(((JSONObject) call(b.token, "redpackets.claim", null, obj("id", id))).getString("my_amount"));
        // Moves the server's red-packet clock forward 25 × 3600 = 90000 seconds, 25 hours, so the
        // packet counts as expired on the next read.
        ChatsTest.http(server.baseUrl() + "/operator?op=redpacket_clock", null, obj("seconds", 25 * 3600));
        // The rest is 1 minus b's share. For example, a share of 0.37 leaves a rest of 0.63.
        String rest = BigDecimal.ONE.subtract(toB).stripTrailingZeros().toPlainString();

        MainActivity app = as(a).get();
        click(app, "我的");
        click(app, "我的钱包");
        // 10 − 1 sent + rest (1 − toB) comes to 10 − toB. With toB = 0.37 the wallet must show
        // 9.63. The label is matched with two spaces before the amount.
        waitUntil("refunded balance", () -> showsText(app, "SPX001  " + BigDecimal.TEN.subtract(toB).stripTrailingZeros().toPlainString()));
        click(app, "红包记录");
        Dialog sheet = dialog();
        // The history row joins the title and the status with a newline, so the match includes
        // "\n". It shows 1 of 2 claimed, marked expired.
        waitUntil("history row", () -> dialogShows(sheet, "发出 · 过期测试\n1/2 个 · 已过期"));
        clickIn(sheet, "发出 · 过期测试\n1/2 个 · 已过期");
        Dialog popup = dialog();
        waitUntil("refund in the detail", () -> dialogShows(popup, "红包已过期")
                && dialogShows(popup, "未领取金额 " + rest + " SPX001 已原路退回"));
    }
}
