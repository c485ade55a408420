/*
 * Tests the wallet: setting and then changing the payment password with an emailed code, binding a
 * BSC address once, transferring to a friend with balance and password checks, filtering the
 * transaction history, and staking with a minimum amount. It also provides the dialog helpers that
 * other tests import: dialog, clickIn, typeIn, dialogShows and press. These helpers find views by
 * exact text or hint under the latest dialog's decor view. Server state is set up and read through
 * operator calls and direct Wallet access under server.lock.
 */
package com.belralix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Wallet;

/** Payment password, wallet (balances, binding, transfer, transactions), staking. */
public class WalletTest extends AppTestBase {

    /** POSTs an operator call (deposit, make_friends) to the stand-in. */
    static void operator(MainActivity activity, String op, String json) throws Exception {
        // The connection is opened through ApiClient, the same path the app's requests take.
        HttpURLConnection c = ApiClient.openConnection(activity, server.baseUrl() + "/operator?op=" + op);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above are read from the error stream, so a failing call puts the
        // server's message into the assertion text.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            assertEquals(op + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8), 200, status);
        }
    }

    static BigDecimal balance(int user, String asset) {
        // Reads the wallet directly under server.lock, as every direct Wallet access in these
        // tests does.
        synchronized (server.lock) {
            return Wallet.of(server).balance(user, asset);
        }
    }

    static Dialog dialog() {
        // Returns the most recently created dialog and fails the test at once when none was shown.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    static void clickIn(Dialog d, String text) {
        // Requires an exact match of the whole text, unlike dialogShows, which accepts any view
        // that contains the text.
        TextView view = find(d.getWindow().getDecorView(), TextView.class, v -> text.contentEquals(v.getText()));
        assertNotNull("dialog shows no " + text, view);
        view.performClick();
        // Idles the main looper so the work the click posts has run before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void typeIn(Dialog d, String hint, String value) {
        // Matches the hint exactly. The text is only set and not submitted.
        EditText input = find(d.getWindow().getDecorView(), EditText.class, v -> hint.contentEquals(v.getHint()));
        assertNotNull("dialog has no field " + hint, input);
        input.setText(value);
    }

    static boolean dialogShows(Dialog d, String text) {
        // A dismissed dialog never counts as showing text, which lets waits such as "!isShowing"
        // and these checks agree.
        return d.isShowing() && find(d.getWindow().getDecorView(), TextView.class,
                v -> v.getText().toString().contains(text)) != null;
    }

    static void press(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paymentPasswordIsSetThenChangedWithTheEmailedCode() throws Exception {
        MainActivity activity = launch().get();
        String name = unique("pay");
        String email = register(activity, name, "secret1");
        waitUntil("tabs", () -> showsText(activity, "我的"));
        int me = activity.mallUserId();
        click(activity, "我的");
        click(activity, "我的钱包");
        click(activity, "支付密码");
        Dialog set = dialog();
        waitUntil("first setup form", () -> dialogShows(set, "设置支付密码"));
        typeIn(set, "新支付密码（六位数字）", "123456");
        typeIn(set, "再次输入支付密码", "123456");
        clickIn(set, "设置支付密码");
        // The setup dialog closes on success, which is the only signal waited for here.
        waitUntil("saved", () -> !set.isShowing());
        synchronized (server.lock) {
            Wallet.of(server).checkPaymentPassword(me, "123456");
        }

        activity.openPaymentPasswordSettings();
        Dialog change = dialog();
        waitUntil("change form", () -> dialogShows(change, "验证并修改支付密码"));
        clickIn(change, "发送邮箱验证码");
        // The code notice opens as a newer dialog on top of the change form. Once it appears, its
        // positive button dismisses it, and the form is filled in again.
        waitUntil("code notice", () -> dialog() != change);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        String code = mailedCode(email);
        // A code sure to differ from the mailed one, as in the registration test.
        typeIn(change, "邮箱验证码（六位数字）", code.equals("000000") ? "111111" : "000000");
        typeIn(change, "新支付密码（六位数字）", "654321");
        typeIn(change, "再次输入支付密码", "654321");
        clickIn(change, "验证并修改支付密码");
        waitUntil("wrong code refused", () -> dialogShows(change, "验证码错误或已过期"));
        // Every field is filled again after the refusal, so the retry does not depend on the form
        // keeping what was typed.
        typeIn(change, "邮箱验证码（六位数字）", code);
        typeIn(change, "新支付密码（六位数字）", "654321");
        typeIn(change, "再次输入支付密码", "654321");
        clickIn(change, "验证并修改支付密码");
        waitUntil("changed", () -> !change.isShowing());
        synchronized (server.lock) {
            Wallet.of(server).checkPaymentPassword(me, "654321");
        }
    }

    @Test
    public void depositBindTransferToAFriendAndFilterTransactions() throws Exception {
        MainActivity activity = launch().get();
        String friendName = unique("payee");
        register(activity, friendName, "secret1");
        waitUntil("tabs", () -> showsText(activity, "我的"));
        int friend = activity.mallUserId();
        activity.signOut();
        register(activity, unique("payer"), "secret1");
        waitUntil("tabs", () -> showsText(activity, "我的"));
        int me = activity.mallUserId();
        // The two users are made friends so the payee appears in the transfer list. The deposit
        // funds the payer with 10 XKRS.
        operator(activity, "make_friends", "{\"a\":" + me + ",\"b\":" + friend + "}");
        operator(activity, "deposit", "{\"user_id\":" + me + ",\"symbol\":\"XKRS\",\"amount\":\"10\"}");
        synchronized (server.lock) {
            Wallet.of(server).setPaymentPassword(me, "123456");
        }

        click(activity, "我的");
        click(activity, "我的钱包");
        waitUntil("deposit shown", () -> showsText(activity, "XKRS  10"));
        // A 42-character address: "0x" followed by ten repeats of four hex digits.
        String address = "0x" + "ab12".repeat(10);
        waitUntil("binding shown", () -> showsText(activity, "绑定 BSC 钱包"));
        click(activity, "绑定 BSC 钱包");
        Dialog bind = dialog();
        typeIn(bind, "输入你的 BSC 钱包地址", address);
        typeIn(bind, "输入当前账户密码以确认绑定", "secret1");
        press(bind);
        // Confirms a second dialog that appears after the binding form is submitted.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("bound for good", () -> showsText(activity, address) && showsText(activity, "BSC 钱包已绑定且不可更换"));
        assertFalse(showsText(activity, "绑定 BSC 钱包"));

        click(activity, "转账");
        Dialog transfer = dialog();
        waitUntil("friends", () -> dialogShows(transfer, friendName));
        clickIn(transfer, friendName);
        clickIn(transfer, "XKRS");
        waitUntil("balance of the chosen asset", () -> dialogShows(transfer, "可用余额 10 XKRS"));
        // 12 is more than the 10 held, so the transfer must be refused for the balance.
        typeIn(transfer, "转账金额", "12");
        typeIn(transfer, "支付密码（六位数字）", "123456");
        press(transfer);
        waitUntil("over the balance", () -> dialogShows(transfer, "余额不足"));
        typeIn(transfer, "转账金额", "3");
        // 000000 differs from the 123456 set above, so the payment password is refused.
        typeIn(transfer, "支付密码（六位数字）", "000000");
        press(transfer);
        waitUntil("wrong password", () -> dialogShows(transfer, "支付密码错误"));
        typeIn(transfer, "支付密码（六位数字）", "123456");
        press(transfer);
        waitUntil("sent", () -> !transfer.isShowing());
        // 10 − 3 = 7 is left for the payer, and the payee then holds exactly 3.
        waitUntil("balance refreshed", () -> showsText(activity, "XKRS  7"));
        assertEquals(0, new BigDecimal("3").compareTo(balance(friend, "XKRS")));

        click(activity, "交易记录");
        waitUntil("history", () -> showsText(activity, "转账给 " + friendName) && showsText(activity, "BSC 充值"));
        assertTrue(showsText(activity, "-3 XKRS"));
        // The filter labels reuse the transfer text, and the button on the history screen is the
        // one clicked here.
        click(activity, "转账");
        waitUntil("transfers only", () -> !showsText(activity, "BSC 充值") && showsText(activity, "转账给 " + friendName));
        click(activity, "收入");
        waitUntil("incoming only", () -> showsText(activity, "BSC 充值") && !showsText(activity, "转账给 " + friendName));
    }

    @Test
    public void stakingFromTheExploreTabRefusesBelowTheMinimumAndLocksTheAmount() throws Exception {
        MainActivity activity = launch().get();
        register(activity, unique("stake"), "secret1");
        waitUntil("tabs", () -> showsText(activity, "生态"));
        int me = activity.mallUserId();
        operator(activity, "deposit", "{\"user_id\":" + me + ",\"symbol\":\"SPX001\",\"amount\":\"500\"}");
        click(activity, "生态");
        click(activity, "锁仓质押");
        waitUntil("plans and balance", () -> showsText(activity, "30 天锁仓") && showsText(activity, "可质押余额 500 SPX001"));
        assertTrue(showsText(activity, "暂无质押记录"));
        click(activity, "30 天锁仓");
        Dialog stake = dialog();
        typeIn(stake, "输入质押数量（SPX001）", "50");
        press(stake);
        // 50 is below the plan's minimum of 100, so the stake is refused inside the dialog.
        waitUntil("minimum", () -> dialogShows(stake, "质押数量不能低于 100 SPX001"));
        typeIn(stake, "输入质押数量（SPX001）", "200");
        press(stake);
        waitUntil("record", () -> showsText(activity, "30 天锁仓 · 200 SPX001") && showsText(activity, "我的质押总额 200 SPX001"));
        // Staking 200 of the 500 deposited leaves 300 available, because the staked amount is
        // locked out of the balance.
        assertEquals(0, new BigDecimal("300").compareTo(balance(me, "SPX001")));
    }
}
