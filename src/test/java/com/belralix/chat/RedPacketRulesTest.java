/*
 * Tests the server's red packet rules against one stub server shared by both tests. The first
 * setUp call registers three users through the app, installs a fake conversations module that
 * records every posted message, and funds the sender with a payment password. The helpers send,
 * claim, detail and balance each hold own.lock around a single server call. The first test follows
 * one group packet through a repeated send, claims and expiry. The second checks split directly
 * and then the refusals for ordinary and chat packets.
 */
package com.belralix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiException;
import stubserver.RedPackets;
import stubserver.StubServer;
import stubserver.Wallet;

/** The server's red packet rules (split, eligibility, idempotency, expiry refund) on a server of its own. */
public class RedPacketRulesTest extends AppTestBase {
    /**
     * Stays null until the first setUp, which both tests call, so the users and funding are
     * created once and shared whatever order the tests run in.
     */
    static StubServer own;
    static int a, b, c;
    /** Group 7 and chat 9; the group's members can change after a send. */
    static final Set<Integer> group = new HashSet<>();
    /**
     * Each entry is {sender id, fields} as passed to post; the group test reads the newest entry
     * to inspect the claim notice.
     */
    static final List<Object[]> posted = new ArrayList<>();

    /** Three users (a sends, b is in both conversations, c joins the group later) with a fake chats module. */
    private static void setUp() throws Exception {
        if (own != null) return;
        own = startServer();
        ApiClient.setBaseUrl(RuntimeEnvironment.getApplication(), own.baseUrl());
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            MainActivity activity = launch().get();
            register(activity, unique("rp"), "secret1");
            // Waits for the tab label so registration has finished before the id is read.
            waitUntil("tabs", () -> showsText(activity, "我的"));
            ids[i] = activity.mallUserId();
            // Signing out lets the next launch register a fresh user.
            activity.signOut();
        }
        a = ids[0];
        b = ids[1];
        c = ids[2];
        // c is left out here so that it joins only after the group packet is sent.
        group.addAll(Arrays.asList(a, b));
        synchronized (own.lock) {
            RedPackets.of(own).connect(new RedPackets.Conversations() {
                @Override public Set<Integer> members(String scope, int target) {
                    // Returns a copy, so a later change to group does not alter a set that was
                    // already returned.
                    if (scope.equals("group") && target == 7) return new HashSet<>(group);
                    if (scope.equals("chat") && target == 9) return new HashSet<>(Arrays.asList(a, b));
                    // Any other conversation is refused with a 404.
                    throw new ApiException(404, "会话不存在");
                }
                @Override public JSONObject post(String scope, int target, int sender, JSONObject fields) {
                    posted.add(new Object[]{sender, fields});
                    return fields;
                }
            });
            Wallet.of(own).setPaymentPassword(a, "123456");
            // A deposit of 10 covers the 1.000001 and 0.5 packets but not 100, which the
            // insufficient-balance case relies on.
            Wallet.of(own).move(a, "SPX001", new BigDecimal("10"), "deposit", "test", "");
        }
    }

    /**
     * Always sent by a with an empty greeting, so the greeting on the card comes from the server.
     */
    static JSONObject send(String request, String scope, int target, String mode, int count, String amount, String password)
            throws Exception {
        JSONObject body = new JSONObject().put("request_id", request).put("scope", scope).put("target_id", target)
                .put("mode", mode).put("count", count).put("amount", amount).put("greeting", "")
                .put("symbol", "SPX001").put("payment_password", password);
        synchronized (own.lock) {
            return RedPackets.of(own).create(a, body);
        }
    }

    static JSONObject claim(int user, String id) {
        synchronized (own.lock) {
            return RedPackets.of(own).claim(user, id);
        }
    }

    static JSONObject detail(int user, String id) {
        synchronized (own.lock) {
            return RedPackets.of(own).detail(user, id);
        }
    }

    static BigDecimal balance(int user) {
        synchronized (own.lock) {
            return Wallet.of(own).balance(user, "SPX001");
        }
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when call throws ApiException with exactly this message and status; any other
     * exception propagates and fails the test.
     */
    static void refused(int status, String message, Call call) throws Exception {
        try {
            call.run();
            fail("not refused: " + message);
        } catch (ApiException e) {
            assertEquals(message, e.getMessage());
            assertEquals(status, e.status());
        }
    }

    static BigDecimal amount(JSONObject packet) throws Exception {
        return new BigDecimal(packet.getString("my_amount"));
    }

    @Test
    public void groupPacketIsPaidOnceSharedBySendTimeMembersOnlyAndRefundedAfterExpiry() throws Exception {
        setUp();
        JSONObject sent = send("g-1", "group", 7, "random", 3, "1.000001", "123456");
        String id = sent.getJSONObject("packet").getString("id");
        JSONObject card = new JSONObject(sent.getJSONObject("message").getString("content"));
        assertEquals(id, card.getString("packet_id"));
        assertEquals("恭喜发财，大吉大利", card.getString("greeting"));
        BigDecimal afterSend = balance(a);
        // Reusing request_id g-1 returns the same packet, and the unchanged balance shows a was
        // not charged twice.
        assertEquals(id, send("g-1", "group", 7, "random", 3, "1.000001", "123456").getJSONObject("packet").getString("id"));
        assertEquals(afterSend, balance(a));
        refused(403, "支付密码错误", () -> send("g-2", "group", 7, "random", 3, "1", "654321"));
        // 100 is more than the 10 that was deposited.
        refused(400, "余额不足", () -> send("g-3", "group", 7, "random", 3, "100", "123456"));

        group.add(c);
        // c is a member now but was not one at send time, so the claim is refused.
        refused(403, "仅发送时的群成员可以领取", () -> claim(c, id));
        assertFalse(detail(c, id).getBoolean("can_claim"));
        BigDecimal toB = amount(claim(b, id));
        refused(409, "你已领取过该红包", () -> claim(b, id));
        Object[] notice = posted.get(posted.size() - 1);
        JSONObject fields = (JSONObject) notice[1];
        assertEquals(b, notice[0]);
        assertEquals("system", fields.getString("message_origin"));
        // media_url is a fixed prefix followed by JSON, so stripping the prefix leaves the notice
        // object.
        JSONObject claimNotice = new JSONObject(fields.getString("media_url").substring("spxredpacket:claim:".length()));
        assertEquals(b, claimNotice.getInt("receiver_id"));
        assertEquals(a, claimNotice.getInt("sender_id"));
        BigDecimal toA = amount(claim(a, id));
        assertTrue(toA.signum() > 0 && toB.signum() > 0);

        synchronized (own.lock) {
            // 25 × 3600 = 90000 seconds, which moves the packet past its expiry.
            RedPackets.of(own).advance(25 * 3600);
        }
        JSONObject expired = detail(a, id);
        assertEquals("expired", expired.getString("status"));
        // The refund is the unclaimed third share, 1.000001 − toA − toB; compareTo ignores
        // differences in scale.
        assertEquals(0, new BigDecimal("1.000001").subtract(toA).subtract(toB)
                .compareTo(new BigDecimal(expired.getString("refund_amount"))));
        // a gets back toA and the refund, so the net balance is afterSend + 1.000001 − toB.
        assertEquals(0, afterSend.add(new BigDecimal("1.000001")).subtract(toB).compareTo(balance(a)));
        refused(409, "红包已过期", () -> claim(c, id));
        // Removing c restores group to {a, b} for the other test.
        group.remove(c);
    }

    @Test
    public void splitsGiveEveryShareAUnitAndAChatPacketGoesToItsRecipientOnly() throws Exception {
        // The seed 7 makes the random splits repeatable.
        Random random = new Random(7);
        // Units are millionths: 3 units is 0.000003, the smallest total that still gives each of 3
        // shares one unit.
        for (long units : new long[]{3, 1_000_001, 100_000_000}) {
            for (int round = 0; round < 50; round++) {
                List<BigDecimal> shares = RedPackets.split(units, 3, true, random);
                BigDecimal sum = BigDecimal.ZERO;
                for (BigDecimal s : shares) {
                    assertTrue(s.compareTo(new BigDecimal("0.000001")) >= 0);
                    sum = sum.add(s);
                }
                assertEquals(3, shares.size());
                // valueOf(units, 6) has scale 6, and BigDecimal equality also compares scale, so
                // the sum must come out at exactly 6 decimals.
                assertEquals(BigDecimal.valueOf(units, 6), sum);
            }
        }
        // An ordinary split of 300000 units gives three equal shares of 0.100000.
        assertEquals(Arrays.asList(BigDecimal.valueOf(100000, 6), BigDecimal.valueOf(100000, 6), BigDecimal.valueOf(100000, 6)),
                RedPackets.split(300_000, 3, false, random));

        setUp();
        // 1 divided by 3 cannot be split evenly at 6 decimals.
        refused(400, "普通红包总额须能按 6 位小数均分", () -> send("c-1", "group", 7, "ordinary", 3, "1", "123456"));
        refused(400, "私聊红包只能发 1 个", () -> send("c-2", "chat", 9, "ordinary", 2, "1", "123456"));
        // 0.000002 is 2 units, which cannot give each of 3 shares at least one unit.
        refused(400, "每个红包至少 0.000001 SPX001", () -> send("c-3", "group", 7, "random", 3, "0.000002", "123456"));
        String id = send("c-4", "chat", 9, "ordinary", 1, "0.5", "123456").getJSONObject("packet").getString("id");
        refused(403, "不能领取自己发出的红包", () -> claim(a, id));
        // c is not a member of chat 9.
        refused(403, "当前账号无法查看此红包", () -> detail(c, id));
        JSONObject claimed = claim(b, id);
        assertEquals(0, new BigDecimal("0.5").compareTo(amount(claimed)));
        assertEquals("completed", claimed.getString("status"));
    }
}
