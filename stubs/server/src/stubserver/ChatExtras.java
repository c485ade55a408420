// Stand-in for the app's backend: scheduled messages, auto-reply and group bot rules, product and group cards.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatExtras {
    private static final long MAX_AHEAD = 90L * 86_400_000L;

    private static final class Schedule {
        int id, user, target;
        String scope, status = "pending", error = "", clientId, type, content, url;
        long sendAt;
    }

    private static final class Rule {
        int id, user, groupId, cooldown;
        boolean enabled;
        String keyword, mode, reply;
    }

    private final StubServer server;
    private final Chats chats;
    private final Map<Integer, Schedule> schedules = new TreeMap<>();
    private final Map<String, Schedule> scheduleByClientId = new HashMap<>();
    private final Map<Integer, Rule> rules = new TreeMap<>();
    /** "rule:friend" (personal) or "rule" (group) → when the rule last answered. */
    private final Map<String, Long> answered = new HashMap<>();
    private int nextSchedule = 1, nextRule = 1;
    private long clockOffset;

    private ChatExtras(StubServer server) {
        this.server = server;
        chats = Chats.of(server);
    }

    static void register(StubServer s) {
        ChatExtras x = s.install(new ChatExtras(s));
        s.action("chat.schedule.create", x::scheduleCreate);
        s.action("chat.schedule.list", x::scheduleList);
        s.action("chat.schedule.cancel", x::scheduleCancel);
        s.action("chat.rules.list", x::ruleList);
        s.action("chat.rules.save", x::ruleSave);
        s.action("chat.rules.delete", x::ruleDelete);
        // Moves the clock of scheduled sends and reply cooldowns forward and sends what fell due: {seconds}.
        s.operator("chat_clock", req -> {
            x.clockOffset += Math.max(0, req.num("seconds", 0)) * 1000;
            x.sendDue();
            return Json.obj("now", StubServer.time(x.now()));
        });
        x.chats.messageType("product", x::product);
        Chats.MessageType text = x.chats.messageType("text", null);
        x.chats.messageType("text", (req, sender, m) -> {
            if (req.json().has("share_group_id")) x.groupCard(req, sender, m);
            else text.fill(req, sender, m);
        });
        x.chats.posted.add(x::arrived);
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread t = new Thread(task, "chat-schedules");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(() -> {
            synchronized (s.lock) {
                try {
                    x.sendDue();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public static ChatExtras of(StubServer s) {
        return s.module(ChatExtras.class);
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static int length(String text) {
        return text.codePointCount(0, text.length());
    }

    /** Owner (the groups have no other admins yet) of an existing group. */
    private boolean manages(int user, int groupId) {
        JSONObject g = chats.group(groupId);
        return g != null && g.optInt("owner_id") == user && chats.inGroup(user, groupId);
    }

    // ---- scheduled messages

    /** Friendship or membership as of now; the error text when the user may not post there. */
    private String refusal(int user, String scope, int target) {
        if (scope.equals("group")) return chats.inGroup(user, target) ? null : "你已不在该群聊中";
        return Social.of(server).areFriends(user, target) ? null : "对方不是你的好友，无法发送消息";
    }

    private JSONObject json(Schedule x) {
        return Json.obj("id", x.id, "status", x.status, "send_at", StubServer.time(x.sendAt).substring(0, 16),
                "send_at_epoch", x.sendAt / 1000, "scope", x.scope, "target_id", x.target,
                "message_type", x.type, "content", x.content, "media_url", x.url, "error_message", x.error);
    }

    private Object scheduleCreate(Request req) {
        int me = req.user();
        String clientId = req.str("client_message_id");
        if (clientId.isEmpty() || clientId.length() > 128) throw new ApiException(400, "参数错误：client_message_id");
        Schedule known = scheduleByClientId.get(me + ":" + clientId);
        if (known != null) return json(known);
        String scope = req.str("scope");
        int target = (int) req.num("target_id", 0);
        if (!scope.equals("chat") && !scope.equals("group")) throw new ApiException(400, "参数错误：scope");
        String refused = refusal(me, scope, target);
        if (refused != null) throw new ApiException(403, refused);
        String type = req.str("message_type"), content = req.str("content"), url = req.str("media_url");
        if (type.equals("image")) {
            FileStore.Stored file = server.files.get(url);
            if (file == null || !url.equals(file.url())) throw new ApiException(400, "图片不存在，请重新上传");
        } else if (!type.equals("text")) {
            throw new ApiException(400, "不支持的消息类型");
        } else if (content.isEmpty()) {
            throw new ApiException(400, "请输入文字或选择图片");
        }
        if (length(content) > 10_000) throw new ApiException(400, "消息内容不能超过10000字");
        long at = req.num("send_at_epoch", 0) * 1000;
        if (at < now() + 30_000) throw new ApiException(400, "请选择至少 30 秒后的时间");
        if (at > now() + MAX_AHEAD) throw new ApiException(400, "发送时间不能超过 90 天");
        Schedule x = new Schedule();
        x.id = nextSchedule++;
        x.user = me;
        x.scope = scope;
        x.target = target;
        x.sendAt = at;
        x.clientId = clientId;
        x.type = type;
        x.content = content;
        x.url = type.equals("image") ? url : "";
        schedules.put(x.id, x);
        scheduleByClientId.put(me + ":" + clientId, x);
        return json(x);
    }

    /** The user's schedules ({scope, target_id} narrows to one conversation), by send time. */
    private Object scheduleList(Request req) {
        int me = req.user();
        String scope = req.param("scope");
        long target = req.longParam("target_id", 0);
        List<Schedule> mine = new ArrayList<>();
        for (Schedule x : schedules.values()) {
            if (x.user == me && (scope.isEmpty() || scope.equals(x.scope) && target == x.target)) mine.add(x);
        }
        mine.sort((a, b) -> Long.compare(a.sendAt, b.sendAt));
        JSONArray out = new JSONArray();
        for (Schedule x : mine) out.put(json(x));
        return out;
    }

    private Object scheduleCancel(Request req) {
        Schedule x = schedules.get((int) req.num("id", 0));
        if (x == null || x.user != req.user()) throw new ApiException(404, "定时消息不存在");
        if (!x.status.equals("pending")) throw new ApiException(409, "该定时消息已发送或已取消");
        x.status = "cancelled";
        return json(x);
    }

    /** Sends the pending schedules whose time has come, as their user, if still allowed. */
    void sendDue() {
        for (Schedule x : schedules.values()) {
            if (!x.status.equals("pending") || x.sendAt > now()) continue;
            String refused = refusal(x.user, x.scope, x.target);
            if (refused != null) {
                x.status = "failed";
                x.error = refused;
                continue;
            }
            boolean group = x.scope.equals("group");
            chats.post(x.user, group ? 0 : chats.chatOf(x.user, x.target), group ? x.target : 0, Json.obj(
                    "message_type", x.type, "content", x.content, "media_url", x.url, "client_message_id", x.clientId));
            x.status = "sent";
        }
    }

    // ---- auto-reply and group bot rules

    private JSONObject json(Rule r) {
        return Json.obj("id", r.id, "group_id", r.groupId, "enabled", r.enabled ? 1 : 0, "keyword", r.keyword,
                "match_mode", r.mode, "reply_text", r.reply, "cooldown_seconds", r.cooldown, "user_id", r.user);
    }

    /** Group 0: the user's own auto-reply (at most one); a group: its bot rules, for its members. */
    private Object ruleList(Request req) {
        int me = req.user();
        int group = (int) req.longParam("group_id", 0);
        if (group > 0 && !chats.inGroup(me, group)) throw new ApiException(403, "你已不在该群聊中");
        JSONArray out = new JSONArray();
        for (Rule r : rules.values()) {
            if (r.groupId == group && (group > 0 || r.user == me)) out.put(json(r));
        }
        return out;
    }

    private Rule rule(int me, int group, int id) {
        if (group > 0 && !manages(me, group)) throw new ApiException(403, "仅群主或管理员可以设置群机器人");
        Rule r = rules.get(id);
        if (r == null || r.groupId != group || (group == 0 && r.user != me)) throw new ApiException(404, "规则不存在");
        return r;
    }

    private Object ruleSave(Request req) {
        int me = req.user();
        JSONObject body = req.json();
        int group = (int) req.num("group_id", 0);
        int id = (int) req.num("id", 0);
        Rule r = null;
        if (group == 0) {
            for (Rule own : rules.values()) if (own.groupId == 0 && own.user == me) r = own;
        } else if (id > 0) {
            r = rule(me, group, id);
        } else if (!manages(me, group)) {
            throw new ApiException(403, "仅群主或管理员可以设置群机器人");
        }
        String reply = req.str("reply_text"), keyword = group > 0 ? req.str("keyword") : "";
        String mode = req.str("match_mode").equals("exact") ? "exact" : "contains";
        int cooldown = (int) req.num("cooldown_seconds", 60);
        if (reply.isEmpty() || length(reply) > 10_000) throw new ApiException(400, "请填写回复内容（最多 10000 字）");
        if (cooldown < 30 || cooldown > 86_400) throw new ApiException(400, "回复间隔为 30–86400 秒");
        if (group > 0 && (keyword.isEmpty() || length(keyword) > 100)) throw new ApiException(400, "触发词为 1–100 字");
        if (r == null) {
            r = new Rule();
            r.id = nextRule++;
            r.groupId = group;
            rules.put(r.id, r);
        }
        Object enabled = body.opt("enabled");
        r.enabled = enabled instanceof Boolean ? (Boolean) enabled : body.optInt("enabled", 1) == 1;
        r.user = me;
        r.keyword = keyword;
        r.mode = mode;
        r.reply = reply;
        r.cooldown = cooldown;
        return json(r);
    }

    private Object ruleDelete(Request req) {
        Rule r = rule(req.user(), (int) req.num("group_id", 0), (int) req.num("id", 0));
        rules.remove(r.id);
        return Json.obj("id", r.id);
    }

    /** A stored message: the rules answer it (never an auto-reply or a system line). */
    private void arrived(JSONObject m) {
        int chat = m.optInt("chat_id"), group = m.optInt("group_id"), sender = m.optInt("sender_id");
        if (m.optBoolean("auto_reply") || !"user".equals(m.optString("message_origin"))) return;
        for (Rule r : new ArrayList<>(rules.values())) {
            if (!r.enabled) continue;
            String key;
            if (group == 0) {
                if (r.groupId != 0 || chats.peer(sender, chat) != r.user || !Social.of(server).areFriends(r.user, sender)) continue;
                key = r.id + ":" + sender;
            } else {
                String content = m.optString("content").trim();
                if (r.groupId != group || !m.optString("message_type").equals("text") || !manages(r.user, group)
                        || !(r.mode.equals("exact") ? content.equals(r.keyword) : content.contains(r.keyword))) continue;
                key = String.valueOf(r.id);
            }
            Long last = answered.get(key);
            if (last != null && now() - last < r.cooldown * 1000L) continue;
            answered.put(key, now());
            chats.post(r.user, chat, group, Json.obj("content", r.reply, "auto_reply", true));
            if (group > 0) return;
        }
    }

    // ---- product and group cards

    /** messages.send {product_id}: the card of a product on sale in the mall. */
    private void product(Request req, int sender, JSONObject m) {
        int id = (int) req.num("product_id", 0);
        JSONObject p = Mall.of(server).listedProduct(id);
        if (p == null || p.optString("name").trim().isEmpty()) {
            throw new ApiException(404, "商品不存在或已下架");
        }
        String name = p.optString("name").trim();
        Json.put(m, "content", "[商品] " + name);
        Json.put(m, "product", Json.obj("id", id, "name", name, "cny_price", p.optString("cny_price"),
                "spx_price", p.optString("spx_price"), "image_url", p.optString("image_url")));
    }

    /** messages.send {share_group_id}: a joinable card of a group the sender is in. */
    private void groupCard(Request req, int sender, JSONObject m) {
        int id = (int) req.num("share_group_id", 0);
        JSONObject g = chats.group(id);
        if (g == null) throw new ApiException(404, "群聊不存在");
        if (!chats.inGroup(sender, id)) throw new ApiException(403, "你不在该群聊中，无法分享");
        Json.put(m, "message_type", "group_card");
        Json.put(m, "content", "[群组] " + g.optString("name"));
        Json.put(m, "group", Json.obj("id", id, "name", g.optString("name"), "member_count", g.optInt("member_count")));
    }
}
