// Stand-in for the app's backend: red packets (send with an idempotent request_id, split, claim with a notice line, detail, history, 24 h expiry with refund).
package stubserver;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RedPackets {
    /**
     * What red packets need from the chats module. It connects once, in its register:
     * {@code RedPackets.of(s).connect(conversations)} (RedPackets registers first).
     */
    public interface Conversations {
        /** The users in a conversation now: "chat" its two participants, "group" its members; ApiException 404 when none. */
        Set<Integer> members(String scope, int targetId);

        /**
         * Stores and delivers a message from senderId (its sender_id) in the conversation and returns it as the app
         * reads messages. fields: message_type, content, media_url, message_origin ("user" or "system"). May refuse
         * with an ApiException (e.g. 403 when the sender may not post there now) before storing anything.
         */
        JSONObject post(String scope, int targetId, int senderId, JSONObject fields);
    }

    public static final long TTL_MS = 24 * 3_600_000L;
    static final String DEFAULT_GREETING = "恭喜发财，大吉大利";
    static final String NOTICE_PREFIX = "spxredpacket:claim:";

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Packet> packets = new LinkedHashMap<>();
    /** "user|request_id" → packet id. */
    private final Map<String, String> requests = new HashMap<>();
    private Conversations conversations;
    private long clockOffset;

    private static final class Packet {
        String id;
        int sender;
        String scope;
        int target;
        String mode;
        String symbol;
        String greeting;
        BigDecimal total;
        int count;
        long createdAt;
        long expiresAt;
        /** Shares not yet claimed. */
        final List<BigDecimal> shares = new ArrayList<>();
        /** Who may claim: the chat's recipient, or the group's members at send time (sender included). */
        Set<Integer> eligible;
        final Map<Integer, BigDecimal> claims = new LinkedHashMap<>();
        final Map<Integer, Long> claimedAt = new HashMap<>();
        String status = "active";
        BigDecimal refund = BigDecimal.ZERO;
        JSONObject message;
    }

    private RedPackets(StubServer server) {
        this.server = server;
    }

    static void register(StubServer s) {
        RedPackets r = s.install(new RedPackets(s));
        s.action("redpackets.create", req -> r.create(req.user(), req.json()));
        s.action("redpackets.request", req -> r.request(req.user(), req.str("request_id")));
        s.action("redpackets.states", req -> r.states(req.user(), req.str("ids")));
        s.action("redpackets.detail", req -> r.detail(req.user(), req.str("id")));
        s.action("redpackets.claim", req -> r.claim(req.user(), req.str("id")));
        s.action("redpackets.mine", req -> r.mine(req.user()));
        // Moves the red packets' clock forward (tests of the 24 h expiry): {seconds}.
        s.operator("redpacket_clock", req -> {
            r.advance(req.num("seconds", 0));
            return Json.obj("now", StubServer.time(r.now()));
        });
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread t = new Thread(task, "redpacket-expiry");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(() -> {
            synchronized (s.lock) {
                try {
                    r.expire();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    public static RedPackets of(StubServer s) {
        return s.module(RedPackets.class);
    }

    // Call holding server.lock (handlers already do).

    public void connect(Conversations c) {
        conversations = c;
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Moves the clock forward and refunds what expired. */
    public void advance(long seconds) {
        clockOffset += Math.max(0, seconds) * 1000;
        expire();
    }

    /**
     * Splits units (of 0.000001) into count shares of at least one unit: equal shares, or random ones where each
     * draw is 1..min(2 × the average left, what leaves one unit for each later share).
     */
    public static List<BigDecimal> split(long units, int count, boolean random, Random rnd) {
        List<BigDecimal> out = new ArrayList<>();
        long left = units;
        for (int i = count; i > 0; i--) {
            long share = !random ? units / count
                    : i == 1 ? left : 1 + (long) (rnd.nextDouble() * Math.min(2 * (left / i), left - (i - 1)));
            left -= share;
            out.add(BigDecimal.valueOf(share, 6));
        }
        return out;
    }

    /** redpackets.create {request_id, scope, target_id, mode, count, amount, greeting, symbol, payment_password}. */
    public JSONObject create(int user, JSONObject body) {
        expire();
        String requestId = body.optString("request_id", "").trim();
        if (requestId.isEmpty() || requestId.length() > 64) throw new ApiException(400, "缺少请求编号");
        String scope = body.optString("scope");
        if (!scope.equals("chat") && !scope.equals("group")) throw new ApiException(400, "参数错误：scope");
        int target = body.optInt("target_id");
        String mode = body.optString("mode");
        if (!mode.equals("ordinary") && !mode.equals("random")) throw new ApiException(400, "参数错误：mode");
        String symbol = Wallet.asset(body.optString("symbol", "SPX001"));
        int count = body.optInt("count");
        if (count < 1 || count > 100) throw new ApiException(400, "请输入 1–100 个红包");
        if (scope.equals("chat") && count != 1) throw new ApiException(400, "私聊红包只能发 1 个");
        BigDecimal total = Wallet.amount(body.optString("amount"));
        long units = total.movePointRight(6).longValueExact();
        if (units < count) throw new ApiException(400, "每个红包至少 0.000001 " + symbol);
        if (mode.equals("ordinary") && units % count != 0) throw new ApiException(400, "普通红包总额须能按 6 位小数均分");
        String greeting = body.optString("greeting", "").trim();
        if (greeting.codePointCount(0, greeting.length()) > 50) throw new ApiException(400, "祝福语最多 50 个字");
        if (greeting.isEmpty()) greeting = DEFAULT_GREETING;
        Wallet wallet = Wallet.of(server);
        wallet.checkPaymentPassword(user, body.optString("payment_password", ""));

        String key = user + "|" + requestId;
        if (requests.containsKey(key)) {
            Packet done = packets.get(requests.get(key));
            return Json.obj("packet", view(done, user), "message", done.message);
        }
        if (conversations == null) throw new ApiException(503, "聊天服务暂不可用");
        Set<Integer> members = conversations.members(scope, target);
        if (!members.contains(user)) throw new ApiException(403, "你不在该会话中，无法发红包");
        if (wallet.balance(user, symbol).compareTo(total) < 0) throw new ApiException(400, "余额不足");

        Packet p = new Packet();
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) id.append(String.format("%02x", x));
        p.id = id.toString();
        p.sender = user;
        p.scope = scope;
        p.target = target;
        p.mode = mode;
        p.symbol = symbol;
        p.greeting = greeting;
        p.total = total;
        p.count = count;
        p.createdAt = now();
        p.expiresAt = p.createdAt + TTL_MS;
        p.eligible = new HashSet<>(members);
        if (scope.equals("chat")) p.eligible.remove(user);
        p.shares.addAll(split(units, count, mode.equals("random"), random));
        JSONObject card = Json.obj("packet_id", p.id, "greeting", greeting, "symbol", symbol, "mode", mode);
        // Posted before the debit: a refused post leaves nothing to undo, and the balance was checked above.
        p.message = conversations.post(scope, target, user, Json.obj("message_type", "red_packet",
                "content", card.toString(), "media_url", "", "message_origin", "user"));
        wallet.move(user, symbol, total.negate(), "red_packet_send",
                (scope.equals("group") ? "发群红包 · " : "发红包 · ") + greeting, "redpacket:" + p.id);
        packets.put(p.id, p);
        requests.put(key, p.id);
        return Json.obj("packet", view(p, user), "message", p.message);
    }

    /** redpackets.request {request_id}: {exists, packet, message}. */
    public JSONObject request(int user, String requestId) {
        expire();
        Packet p = packets.get(requests.get(user + "|" + requestId));
        return p == null ? Json.obj("exists", false) : Json.obj("exists", true, "packet", view(p, user), "message", p.message);
    }

    /** redpackets.states {ids: "id1,id2"}: {id: {status, my_amount}} for the packets the user may see. */
    public JSONObject states(int user, String ids) {
        expire();
        JSONObject out = new JSONObject();
        for (String id : ids.split(",")) {
            Packet p = packets.get(id.trim());
            if (p == null || !visible(p, user) || out.length() >= 100) continue;
            BigDecimal mine = p.claims.get(user);
            Json.put(out, p.id, Json.obj("status", p.status, "my_amount", mine == null ? null : Wallet.plain(mine)));
        }
        return out;
    }

    /** redpackets.detail {id}. */
    public JSONObject detail(int user, String id) {
        expire();
        return view(find(user, id), user);
    }

    /** redpackets.claim {id}: one share to an eligible user, then the claim notice in the conversation. */
    public JSONObject claim(int user, String id) {
        expire();
        Packet p = find(user, id);
        if (p.claims.containsKey(user)) throw new ApiException(409, "你已领取过该红包");
        if (p.status.equals("expired")) throw new ApiException(409, "红包已过期");
        if (p.status.equals("completed")) throw new ApiException(409, "手慢了，红包已领完");
        if (!p.eligible.contains(user)) throw new ApiException(403, refusal(p, user));
        BigDecimal share = p.shares.remove(random.nextInt(p.shares.size()));
        p.claims.put(user, share);
        p.claimedAt.put(user, now());
        if (p.shares.isEmpty()) p.status = "completed";
        String senderName = Wallet.name(server, p.sender);
        String receiverName = Wallet.name(server, user);
        Wallet.of(server).move(user, p.symbol, share, "red_packet_claim", "领取 " + senderName + " 的红包", "redpacket:" + p.id);
        JSONObject notice = Json.obj("packet_id", p.id, "receiver_id", user, "sender_id", p.sender,
                "receiver_name", receiverName, "sender_name", senderName);
        try {
            conversations.post(p.scope, p.target, user, Json.obj("message_type", "text", "message_origin", "system",
                    "content", receiverName + "领取了" + (user == p.sender ? "自己" : senderName) + "的红包",
                    "media_url", NOTICE_PREFIX + notice));
        } catch (ApiException ignored) {
            // The claim stands when the conversation no longer takes the notice.
        }
        return view(p, user);
    }

    /** redpackets.mine: packets the user sent or claimed, newest first. */
    public JSONArray mine(int user) {
        expire();
        List<Packet> all = new ArrayList<>(packets.values());
        JSONArray out = new JSONArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            Packet p = all.get(i);
            if (p.sender != user && !p.claims.containsKey(user)) continue;
            BigDecimal mine = p.claims.get(user);
            out.put(Json.obj("id", p.id, "sender_id", p.sender, "greeting", p.greeting, "symbol", p.symbol,
                    "status", p.status, "claimed_count", p.claims.size(), "total_count", p.count,
                    "total_amount", Wallet.plain(p.total), "my_amount", mine == null ? null : Wallet.plain(mine),
                    "created_at", StubServer.time(p.createdAt)));
        }
        return out;
    }

    /** Marks packets past their 24 h as expired and refunds the unclaimed rest to the sender, once. */
    void expire() {
        long now = now();
        for (Packet p : packets.values()) {
            if (!p.status.equals("active") || p.expiresAt > now) continue;
            p.status = "expired";
            for (BigDecimal share : p.shares) p.refund = p.refund.add(share);
            p.shares.clear();
            if (p.refund.signum() > 0) {
                Wallet.of(server).move(p.sender, p.symbol, p.refund, "red_packet_refund", "红包过期退回", "redpacket:" + p.id);
            }
        }
    }

    private Packet find(int user, String id) {
        if (!id.matches("[a-fA-F0-9]{32}")) throw new ApiException(422, "红包编号无效");
        Packet p = packets.get(id.toLowerCase(java.util.Locale.ROOT));
        if (p == null) throw new ApiException(404, "红包不存在");
        if (!visible(p, user)) throw new ApiException(403, "当前账号无法查看此红包");
        return p;
    }

    /** The sender, anyone who may or did claim, and whoever is in the conversation now. */
    private boolean visible(Packet p, int user) {
        if (p.sender == user || p.eligible.contains(user) || p.claims.containsKey(user)) return true;
        try {
            return conversations != null && conversations.members(p.scope, p.target).contains(user);
        } catch (ApiException gone) {
            return false;
        }
    }

    private static String refusal(Packet p, int user) {
        return p.scope.equals("group") ? "仅发送时的群成员可以领取"
                : p.sender == user ? "不能领取自己发出的红包" : "仅红包接收方可以领取";
    }

    private JSONObject view(Packet p, int user) {
        BigDecimal mine = p.claims.get(user);
        BigDecimal claimed = BigDecimal.ZERO;
        JSONArray claims = new JSONArray();
        for (Map.Entry<Integer, BigDecimal> c : p.claims.entrySet()) {
            claimed = claimed.add(c.getValue());
            claims.put(Json.obj("user_id", c.getKey(), "nickname", Wallet.name(server, c.getKey()),
                    "amount", Wallet.plain(c.getValue()), "claimed_at", StubServer.time(p.claimedAt.get(c.getKey()))));
        }
        boolean can = p.status.equals("active") && mine == null && p.eligible.contains(user);
        JSONObject v = Json.obj("id", p.id, "sender_id", p.sender, "sender_name", Wallet.name(server, p.sender),
                "greeting", p.greeting, "symbol", p.symbol, "mode", p.mode, "scope", p.scope, "target_id", p.target,
                "status", p.status, "can_claim", can, "my_amount", mine == null ? null : Wallet.plain(mine),
                "claimed_count", p.claims.size(), "total_count", p.count, "total_amount", Wallet.plain(p.total),
                "claimed_amount", Wallet.plain(claimed), "refund_amount", Wallet.plain(p.refund), "claims", claims,
                "created_at", StubServer.time(p.createdAt), "expires_at", StubServer.time(p.expiresAt));
        if (!can && mine == null && p.status.equals("active") && !p.eligible.contains(user)) {
            Json.put(v, "claim_disabled_reason", refusal(p, user));
        }
        return v;
    }
}
