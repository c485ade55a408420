// Stand-in for the app's backend: private chats, groups, their messages and the chat event feed the app polls.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Chats {
    /** Fills and checks the type-specific fields of a message being sent (content, media_url, ...). */
    public interface MessageType {
        void fill(Request req, int sender, JSONObject message);
    }

    private static final class Chat {
        int id, a, b;
        long touched;
    }

    private static final class Group {
        int id, owner;
        String name;
        final Set<Integer> members = new LinkedHashSet<>();
        long touched;
    }

    private static final class Message {
        final JSONObject json;
        final int chatId, groupId, sender;
        boolean deleted;

        Message(JSONObject json) {
            this.json = json;
            chatId = json.optInt("chat_id");
            groupId = json.optInt("group_id");
            sender = json.optInt("sender_id");
        }
    }

    /** One feed entry: a new message or a message deleted for everyone. */
    private static final class Event {
        final int seq, messageId;
        final boolean deleted;

        Event(int seq, int messageId, boolean deleted) {
            this.seq = seq;
            this.messageId = messageId;
            this.deleted = deleted;
        }
    }

    private final StubServer server;
    private final Map<Integer, Chat> chats = new TreeMap<>();
    private final Map<String, Integer> chatByPair = new HashMap<>();
    private final Map<Integer, Group> groups = new TreeMap<>();
    private final Map<Integer, Message> messages = new TreeMap<>();
    private final Map<String, Integer> byClientId = new HashMap<>();
    private final Map<String, MessageType> types = new HashMap<>();
    /** "user:scope:id" → pinned / muted. */
    private final Set<String> pinned = new java.util.HashSet<>();
    private final Set<String> muted = new java.util.HashSet<>();
    private final List<Event> events = new ArrayList<>();
    private int nextChat = 1;
    private int nextGroup = 1;
    private int nextMessage = 1;
    private long clock;

    private Chats(StubServer server) {
        this.server = server;
    }

    static void register(StubServer s) {
        Chats c = s.install(new Chats(s));
        c.types.put("text", (req, sender, m) -> {
            String text = req.json().optString("content", "");
            if (text.trim().isEmpty()) throw new ApiException(400, "消息内容不能为空");
            if (text.codePointCount(0, text.length()) > 10_000) throw new ApiException(400, "消息内容不能超过10000字");
            Json.put(m, "content", text);
        });
        MessageType media = (req, sender, m) -> {
            String url = req.str("media_url");
            FileStore.Stored file = url.isEmpty() ? null : s.files.get(url);
            if (file == null || !url.equals(file.url())) throw new ApiException(400, "附件不存在，请重新上传");
            Json.put(m, "media_url", url);
            String content = req.json().optString("content", "");
            Json.put(m, "content", content.length() > 2000 ? content.substring(0, 2000) : content);
        };
        for (String t : new String[]{"image", "video", "voice", "file"}) c.types.put(t, media);

        s.action("chats", c::list);
        s.action("chats.create", c::create);
        s.action("chats.settings", req -> c.settings(req, false));
        s.action("chats.settings.save", req -> c.settings(req, true));
        s.action("groups", c::groupList);
        s.action("groups.mentions", c::mentions);
        s.action("messages", req -> c.history(req, false));
        s.action("groups.messages", req -> c.history(req, true));
        s.action("messages.send", req -> c.send(req, false));
        s.action("groups.messages.send", req -> c.send(req, true));
        s.action("messages.delete", c::delete);
        s.action("chat.poll", c::poll);
        s.action("groups.preview", c::preview);
        s.action("groups.join", c::join);
        s.action("groups.leave", req -> c.leave(req, false));
        s.action("groups.remove_member", req -> c.leave(req, true));
        RedPackets.of(s).connect(new RedPackets.Conversations() {
            @Override public Set<Integer> members(String scope, int targetId) {
                boolean group = "group".equals(scope);
                if (group ? !c.groups.containsKey(targetId) : !c.chats.containsKey(targetId)) {
                    throw new ApiException(404, "会话不存在");
                }
                if (group) return new TreeSet<>(c.groups.get(targetId).members);
                Chat chat = c.chats.get(targetId);
                return new TreeSet<>(java.util.Arrays.asList(chat.a, chat.b));
            }

            @Override public JSONObject post(String scope, int targetId, int senderId, JSONObject fields) {
                boolean group = "group".equals(scope);
                if (group) c.checkGroup(senderId, targetId);
                else c.checkChat(senderId, targetId);
                return c.post(senderId, group ? 0 : targetId, group ? targetId : 0, fields);
            }
        });
        s.operator("make_group", req -> {
            int owner = (int) req.num("owner", 0);
            String name = req.str("name");
            Accounts accounts = Accounts.of(s);
            if (!accounts.exists(owner)) throw new ApiException(404, "用户不存在");
            if (name.isEmpty()) throw new ApiException(400, "请输入群名称");
            JSONArray members = req.json().optJSONArray("members");
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; members != null && i < members.length(); i++) {
                int id = members.optInt(i);
                if (!accounts.exists(id)) throw new ApiException(404, "用户不存在：" + id);
                ids.add(id);
            }
            int id = c.makeGroup(owner, name, ids);
            return Json.obj("group_id", id, "id", id);
        });
    }

    public static Chats of(StubServer s) {
        return s.module(Chats.class);
    }

    // ---- API for other modules (call holding server.lock; handlers already do) ----

    /** Users anyone may chat with without being friends (the mall's merchants, for their buyers). */
    public java.util.function.IntPredicate openToAll = user -> false;

    private boolean mayChat(int me, int peer) {
        return Social.of(server).areFriends(me, peer) || openToAll.test(peer) || openToAll.test(me);
    }

    /** A group's six-digit number, as group details show it and the mall's consultation groups name it. */
    public static String code(int groupId) {
        return String.format(Locale.ROOT, "%06d", groupId);
    }

    /** {id, name, group_code} of the groups the user owns. */
    public JSONArray owned(int user) {
        JSONArray out = new JSONArray();
        for (Group g : groups.values()) {
            if (g.owner == user && g.members.contains(user)) out.put(Json.obj("id", g.id, "name", g.name, "group_code", code(g.id)));
        }
        return out;
    }

    /** Adds or replaces the handler of a message_type for messages.send / groups.messages.send; returns the old one. */
    public MessageType messageType(String type, MessageType handler) {
        return types.put(type, handler);
    }

    /** Run with each message post() stored (auto-replies, ...). */
    public final List<java.util.function.Consumer<JSONObject>> posted = new ArrayList<>();

    /** {id, name, owner_id, member_count} of a group, or null. */
    public JSONObject group(int id) {
        Group g = groups.get(id);
        return g == null ? null : Json.obj("id", g.id, "name", g.name, "owner_id", g.owner, "member_count", g.members.size());
    }

    public void addMember(int groupId, int user) {
        Group g = groups.get(groupId);
        g.members.add(user);
        g.touched = ++clock;
    }

    public int makeGroup(int owner, String name, List<Integer> members) {
        Group g = new Group();
        g.id = nextGroup++;
        g.owner = owner;
        g.name = name;
        g.members.add(owner);
        g.members.addAll(members);
        g.touched = ++clock;
        groups.put(g.id, g);
        return g.id;
    }

    public boolean inGroup(int user, int groupId) {
        Group g = groups.get(groupId);
        return g != null && g.members.contains(user);
    }

    /** The other user of a private chat, or 0 when the user is not in it. */
    public int peer(int user, int chatId) {
        Chat c = chats.get(chatId);
        return c == null ? 0 : c.a == user ? c.b : c.b == user ? c.a : 0;
    }

    /** The private chat of two users, made on first use. */
    public int chatOf(int a, int b) {
        String key = Math.min(a, b) + ":" + Math.max(a, b);
        Integer id = chatByPair.get(key);
        if (id != null) return id;
        Chat c = new Chat();
        c.id = nextChat++;
        c.a = a;
        c.b = b;
        c.touched = ++clock;
        chats.put(c.id, c);
        chatByPair.put(key, c.id);
        return c.id;
    }

    /**
     * Stores a message (fields: content, message_type, media_url, message_origin, ...) from sender in a chat
     * or group, puts it in the event feed and returns it.
     */
    public JSONObject post(int sender, int chatId, int groupId, JSONObject fields) {
        JSONObject u = Accounts.of(server).user(sender);
        String name = u.optString("nickname");
        JSONObject m = Json.obj("id", nextMessage++, "chat_id", chatId, "group_id", groupId, "sender_id", sender,
                "nickname", name, "display_name", name, "contact_remark", "", "avatar", u.optString("avatar"),
                "content", "", "message_type", "text", "media_url", "", "message_origin", "user",
                "created_at", StubServer.time(System.currentTimeMillis()));
        for (java.util.Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String k = it.next();
            Json.put(m, k, fields.opt(k));
        }
        Message msg = new Message(m);
        messages.put(m.optInt("id"), msg);
        if (groupId > 0) groups.get(groupId).touched = ++clock;
        else chats.get(chatId).touched = ++clock;
        events.add(new Event(events.size() + 1, m.optInt("id"), false));
        for (java.util.function.Consumer<JSONObject> listener : new ArrayList<>(posted)) listener.accept(m);
        return m;
    }

    // ---- actions ----

    private void checkChat(int user, int chatId) {
        if (!chats.containsKey(chatId)) throw new ApiException(404, "会话不存在");
        if (peer(user, chatId) == 0) throw new ApiException(403, "你不在该会话中");
    }

    private void checkGroup(int user, int groupId) {
        if (!groups.containsKey(groupId)) throw new ApiException(404, "群聊不存在");
        if (!inGroup(user, groupId)) throw new ApiException(403, "你已不在该群聊中");
    }

    private boolean visible(int user, Message m) {
        return m.groupId > 0 ? inGroup(user, m.groupId) : peer(user, m.chatId) != 0;
    }

    private Message last(int chatId, int groupId) {
        Message found = null;
        for (Message m : messages.values()) {
            if (!m.deleted && m.chatId == chatId && m.groupId == groupId) found = m;
        }
        return found;
    }

    private String key(int user, String scope, int id) {
        return user + ":" + scope + ":" + id;
    }

    /** The user's conversations, pinned first, then the most recently active. */
    private Object list(Request req) {
        int me = req.user();
        List<JSONObject> rows = new ArrayList<>();
        Map<JSONObject, Long> touched = new HashMap<>();
        Accounts accounts = Accounts.of(server);
        for (Chat c : chats.values()) {
            int peer = c.a == me ? c.b : c.b == me ? c.a : 0;
            if (peer == 0) continue;
            JSONObject u = accounts.user(peer);
            String remark = Social.of(server).remark(me, peer);
            JSONObject row = Json.obj("type", "chat", "id", c.id, "chat_id", c.id, "peer_user_id", peer,
                    "name", remark.isEmpty() ? u.optString("nickname") : remark, "avatar", u.optString("avatar"));
            rows.add(row);
            touched.put(row, c.touched);
        }
        for (Group g : groups.values()) {
            if (!g.members.contains(me)) continue;
            JSONObject row = Json.obj("type", "group", "id", g.id, "group_id", g.id, "name", g.name,
                    "avatar", "", "member_count", g.members.size());
            rows.add(row);
            touched.put(row, g.touched);
        }
        for (JSONObject row : rows) {
            String scope = row.optString("type");
            int id = row.optInt("id");
            Message m = last(scope.equals("chat") ? id : 0, scope.equals("group") ? id : 0);
            Json.put(row, "last_message", m == null ? null : m.json);
            Json.put(row, "pinned", pinned.contains(key(me, scope, id)));
            Json.put(row, "muted", muted.contains(key(me, scope, id)));
        }
        rows.sort((x, y) -> x.optBoolean("pinned") != y.optBoolean("pinned") ? (x.optBoolean("pinned") ? -1 : 1)
                : Long.compare(touched.get(y), touched.get(x)));
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) out.put(row);
        return out;
    }

    private Object create(Request req) {
        int me = req.user();
        int peer = (int) req.num("peer_user_id", 0);
        if (!Accounts.of(server).exists(peer)) throw new ApiException(404, "用户不存在");
        if (peer == me) throw new ApiException(400, "不能和自己聊天");
        if (!mayChat(me, peer)) throw new ApiException(403, "对方不是你的好友");
        JSONObject u = Accounts.of(server).user(peer);
        return Json.obj("chat_id", chatOf(me, peer), "peer_user_id", peer, "name", u.optString("nickname"),
                "avatar", u.optString("avatar"));
    }

    /** {scope: chat|group, id[, pinned, muted]} → {pinned, muted}; save changes the flags given. */
    private Object settings(Request req, boolean save) {
        int me = req.user();
        String scope = req.str("scope");
        int id = (int) req.num("id", 0);
        if (scope.equals("group")) checkGroup(me, id);
        else if (scope.equals("chat")) checkChat(me, id);
        else throw new ApiException(400, "参数错误：scope");
        String k = key(me, scope, id);
        JSONObject body = req.json();
        if (save && body.has("pinned")) {
            if (body.optBoolean("pinned")) pinned.add(k); else pinned.remove(k);
        }
        if (save && body.has("muted")) {
            if (body.optBoolean("muted")) muted.add(k); else muted.remove(k);
        }
        return Json.obj("pinned", pinned.contains(k), "muted", muted.contains(k));
    }

    private Object groupList(Request req) {
        int me = req.user();
        JSONArray out = new JSONArray();
        for (Group g : groups.values()) {
            if (g.members.contains(me)) {
                out.put(Json.obj("id", g.id, "name", g.name, "avatar_url", "", "owner_id", g.owner,
                        "member_count", g.members.size(), "group_code", code(g.id)));
            }
        }
        return out;
    }

    private Object mentions(Request req) {
        int me = req.user();
        int id = (int) req.longParam("group_id", 0);
        checkGroup(me, id);
        String q = req.param("q").trim().toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (int member : groups.get(id).members) {
            JSONObject u = Accounts.of(server).user(member);
            String name = u.optString("nickname");
            String remark = Social.of(server).remark(me, member);
            if (!q.isEmpty() && !(name + "\n" + remark + "\n" + u.optString("username")).toLowerCase(Locale.ROOT).contains(q)
                    && !q.equals(String.valueOf(member))) continue;
            out.put(Json.obj("user_id", member, "display_name", remark.isEmpty() ? name : remark, "nickname", name,
                    "contact_remark", remark, "role", member == groups.get(id).owner ? "owner" : "member"));
        }
        return out;
    }

    /** Messages of one conversation with id > after_id, oldest first, at most limit (1..100, default 50). */
    private Object history(Request req, boolean group) {
        int me = req.user();
        int id = (int) req.longParam(group ? "group_id" : "chat_id", 0);
        if (group) checkGroup(me, id); else checkChat(me, id);
        long after = req.longParam("after_id", 0);
        long limit = Math.max(1, Math.min(100, req.longParam("limit", 50)));
        JSONArray out = new JSONArray();
        for (Message m : messages.values()) {
            if (out.length() >= limit) break;
            if (m.deleted || m.json.optInt("id") <= after) continue;
            if (group ? m.groupId == id : m.groupId == 0 && m.chatId == id) out.put(group ? named(me, m.json) : m.json);
        }
        return out;
    }

    /** A group message as the viewer sees it: the sender under the viewer's remark (as the app's ChatCache applies it). */
    private JSONObject named(int viewer, JSONObject m) {
        String remark = Social.of(server).remark(viewer, m.optInt("sender_id"));
        if (remark.isEmpty() || "system".equals(m.optString("message_origin"))) return m;
        JSONObject copy = Json.obj();
        for (java.util.Iterator<String> it = m.keys(); it.hasNext(); ) {
            String k = it.next();
            Json.put(copy, k, m.opt(k));
        }
        Json.put(copy, "original_nickname", m.optString("nickname"));
        for (String k : new String[]{"nickname", "display_name", "contact_remark"}) Json.put(copy, k, remark);
        return copy;
    }

    /** {group_id or group_code} → {id, name, member_count, owner_id, joined}: what a group QR code shows before joining. */
    private Object preview(Request req) {
        int me = req.user();
        String code = req.str("group_code");
        Group g = groups.get(code.matches("\\d{6}") ? Integer.parseInt(code) : (int) req.num("group_id", 0));
        if (g == null || g.members.isEmpty()) throw new ApiException(404, "群聊不存在");
        return Json.obj("id", g.id, "group_id", g.id, "name", g.name, "member_count", g.members.size(),
                "owner_id", g.owner, "joined", g.members.contains(me), "group_code", code(g.id));
    }

    private Object join(Request req) {
        int me = req.user();
        Group g = groups.get(((JSONObject) preview(req)).optInt("id"));
        if (g.members.add(me)) {
            post(me, 0, g.id, Json.obj("message_origin", "system",
                    "content", Accounts.of(server).user(me).optString("nickname") + " 加入了群聊"));
        }
        return preview(req);
    }

    /** Leaving (remove = false), or the owner removing user_id; the group gets a system line. */
    private Object leave(Request req, boolean remove) {
        int me = req.user();
        int id = (int) req.num("group_id", 0);
        checkGroup(me, id);
        Group g = groups.get(id);
        int who = remove ? (int) req.num("user_id", 0) : me;
        if (remove && g.owner != me) throw new ApiException(403, "你没有管理成员的权限");
        if (remove && who == me) throw new ApiException(400, "不能移出自己，请退出群聊");
        if (!g.members.remove(who)) throw new ApiException(404, "该成员不在群聊中");
        // The owner leaving hands the group to the longest-standing member.
        if (who == g.owner && !g.members.isEmpty()) g.owner = g.members.iterator().next();
        String name = Accounts.of(server).user(who).optString("nickname");
        if (!g.members.isEmpty()) {
            post(who, 0, id, Json.obj("message_origin", "system", "content", name + (remove ? " 已被移出群聊" : " 退出了群聊")));
        }
        return Json.obj("group_id", id, "user_id", who);
    }

    private Object send(Request req, boolean group) {
        int me = req.user();
        int chatId = group ? 0 : (int) req.num("chat_id", 0);
        int groupId = group ? (int) req.num("group_id", 0) : 0;
        if (group) {
            checkGroup(me, groupId);
        } else {
            checkChat(me, chatId);
            if (!mayChat(me, peer(me, chatId))) throw new ApiException(403, "对方不是你的好友，无法发送消息");
        }
        String clientId = req.str("client_message_id");
        if (clientId.length() > 128) throw new ApiException(400, "参数错误：client_message_id");
        Integer known = clientId.isEmpty() ? null : byClientId.get(me + ":" + clientId);
        if (known != null) return messages.get(known).json;
        String type = req.str("message_type").isEmpty() ? "text" : req.str("message_type");
        MessageType handler = types.get(type);
        if (handler == null) throw new ApiException(400, "不支持的消息类型");
        JSONObject fields = Json.obj("message_type", type, "client_message_id", clientId);
        handler.fill(req, me, fields);
        int replyTo = (int) req.num("reply_to_id", 0);
        if (replyTo > 0) {
            Message r = messages.get(replyTo);
            if (r == null || r.deleted || r.chatId != chatId || r.groupId != groupId) {
                throw new ApiException(400, "引用的消息不存在或已删除");
            }
            Json.put(fields, "reply", Json.obj("id", replyTo, "sender_id", r.sender,
                    "nickname", r.json.optString("nickname"), "content", r.json.optString("content"),
                    "message_type", r.json.optString("message_type")));
        }
        JSONArray mentioned = req.json().optJSONArray("mentions");
        if (group && mentioned != null) {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < mentioned.length(); i++) {
                int id = mentioned.optInt(i);
                if (id == -1 || inGroup(id, groupId)) ids.put(id);
            }
            Json.put(fields, "mentions", ids);
        }
        JSONObject m = post(me, chatId, groupId, fields);
        if (!clientId.isEmpty()) byClientId.put(me + ":" + clientId, m.optInt("id"));
        return m;
    }

    /** Delete for everyone: only the sender, gone from history and the list, a "deleted" event for the feed. */
    private Object delete(Request req) {
        int me = req.user();
        Message m = messages.get((int) req.num("id", 0));
        if (m == null || m.deleted || !visible(me, m)) throw new ApiException(404, "消息不存在或已删除");
        if (m.sender != me) throw new ApiException(403, "只能为所有人删除自己发送的消息");
        m.deleted = true;
        events.add(new Event(events.size() + 1, m.json.optInt("id"), true));
        return Json.obj("id", m.json.optInt("id"), "chat_id", m.chatId, "group_id", m.groupId);
    }

    /**
     * {since} → {seq, events}: what happened after since in the user's conversations, oldest first;
     * each event is {seq, kind: message|deleted, id, chat_id, group_id[, message]}. Without since (the first poll)
     * only gives seq.
     */
    private Object poll(Request req) {
        int me = req.user();
        long since = req.longParam("since", -1);
        JSONArray out = new JSONArray();
        for (int i = (int) Math.min(since, events.size()); since >= 0 && i < events.size() && out.length() < 500; i++) {
            Event e = events.get(i);
            Message m = messages.get(e.messageId);
            if (!visible(me, m) || (!e.deleted && m.deleted)) continue;
            JSONObject row = Json.obj("seq", e.seq, "kind", e.deleted ? "deleted" : "message", "id", e.messageId,
                    "chat_id", m.chatId, "group_id", m.groupId);
            if (!e.deleted) Json.put(row, "message", m.json);
            out.put(row);
        }
        int seq = out.length() >= 500 ? out.optJSONObject(out.length() - 1).optInt("seq") : events.size();
        return Json.obj("seq", seq, "events", out);
    }
}
