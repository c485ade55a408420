// Stand-in for the app's backend: voice and video call sessions (calls.*), their event feed and the
// call-record message written when a call ends.
package stubserver;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Calls {
    static final long RING_MS = 65_000L;
    static final long PRESENCE_MS = 45_000L;
    /** A connected side that sends no heartbeat for this long ends the call ("连接中断"). */
    static final long HEARTBEAT_LOST_MS = 40_000L;

    /** Where calls meet chats: a private chat's other member, and the call-record message. */
    public interface ChatLink {
        /** The other member of private chat chatId for user; ApiException (400 group, 403 not a member, 404). */
        int peer(int chatId, int user);

        /** Writes the call-record message from sender into the chat: message_type "call", content text. */
        void record(int chatId, int sender, String text);
    }

    /** The chats module's private chats and messages. */
    public ChatLink chats;

    private final StubServer server;
    private final Map<String, Session> sessions = new HashMap<>();
    /** user → device id → last ready=true announcement. */
    private final Map<Integer, Map<String, Long>> presence = new HashMap<>();
    private final Map<Integer, ArrayDeque<JSONObject>> feed = new HashMap<>();
    private long feedSeq;

    private static final class Session {
        String id, media, state = "ringing", callerDevice = "", calleeDevice = "";
        int chatId, caller, callee;
        long createdAt, connectedAt, endedAt, callerBeat, calleeBeat;
        /** The callee was reachable (ready presence or fetched the session) while it rang. */
        boolean calleeSeen;
    }

    private Calls(StubServer server) {
        this.server = server;
        chats = new ChatsLink();
    }

    /** Registers the call engine's cloud too (CallCloud). */
    static void register(StubServer s) {
        CallCloud.register(s);
        Calls c = s.install(new Calls(s));
        s.action("calls.credentials", c::credentials);
        s.action("calls.presence", c::presenceAction);
        s.action("calls.prepare", c::prepare);
        s.action("calls.session", c::sessionAction);
        s.action("calls.update", c::update);
        s.action("calls.events", c::events);
    }

    public static Calls of(StubServer s) {
        return s.module(Calls.class);
    }

    // ---- actions ----

    private Object credentials(Request req) {
        int user = req.user();
        JSONObject me = Accounts.of(server).user(user);
        JSONObject c = CallCloud.of(server).issue(user);
        Json.put(c, "user_id", "spx_" + user);
        Json.put(c, "nickname", me.optString("nickname"));
        Json.put(c, "avatar_url", me.optString("avatar"));
        return c;
    }

    private Object presenceAction(Request req) {
        int user = req.user();
        String device = device(req);
        Map<String, Long> devices = presence.computeIfAbsent(user, k -> new HashMap<>());
        if (req.json().optBoolean("ready")) devices.put(device, System.currentTimeMillis());
        else devices.remove(device);
        return null;
    }

    private Object prepare(Request req) {
        int user = req.user();
        String id = req.str("session_id");
        String media = req.str("media");
        String device = device(req);
        if (!id.matches("[a-f0-9-]{36}")) throw new ApiException(400, "通话编号无效");
        if (!media.equals("audio") && !media.equals("video")) throw new ApiException(400, "通话类型无效");
        expireAll();
        Session old = sessions.get(id);
        if (old != null) {
            if (old.caller != user) throw new ApiException(409, "通话编号冲突");
            return view(old, user);
        }
        int chatId = (int) req.num("chat_id", 0);
        if (chatId <= 0) throw new ApiException(400, "请选择好友后发起通话");
        int callee = chats.peer(chatId, user);
        if (callee == user) throw new ApiException(400, "不能和自己通话");
        if (!Social.of(server).areFriends(user, callee)) throw new ApiException(403, "对方还不是你的好友");
        if (busy(user)) throw new ApiException(409, "你正在通话中");
        Session s = new Session();
        s.id = id;
        s.chatId = chatId;
        s.caller = user;
        s.callee = callee;
        s.media = media;
        s.callerDevice = device;
        s.createdAt = s.callerBeat = System.currentTimeMillis();
        s.calleeSeen = ready(callee);
        boolean calleeBusy = busy(callee);
        sessions.put(id, s);
        if (calleeBusy) {
            end(s, "busy");
            throw new ApiException(409, "对方忙线中");
        }
        push(s);
        return view(s, user);
    }

    private Object sessionAction(Request req) {
        int user = req.user();
        String device = device(req);
        Session s = session(req.str("session_id"), user);
        if (user == s.callee) {
            if (s.calleeDevice.isEmpty()) s.calleeDevice = device;
            else if (!s.calleeDevice.equals(device)) throw new ApiException(409, "已在其他设备处理");
            if (s.state.equals("ringing")) s.calleeSeen = true;
        }
        return view(s, user);
    }

    private Object update(Request req) {
        int user = req.user();
        String device = device(req);
        Session s = session(req.str("session_id"), user);
        boolean caller = user == s.caller;
        if (!caller && s.calleeDevice.isEmpty()) s.calleeDevice = device;
        if (!(caller ? s.callerDevice : s.calleeDevice).equals(device)) throw new ApiException(409, "已在其他设备处理");
        String event = req.str("event");
        long now = System.currentTimeMillis();
        boolean live = s.state.equals("ringing") || s.state.equals("connected");
        switch (event) {
            case "heartbeat":
                if (caller) s.callerBeat = now;
                else s.calleeBeat = now;
                if (s.state.equals("ringing") && (!caller || ready(s.callee))) s.calleeSeen = true;
                break;
            case "connected":
                if (s.state.equals("ringing")) {
                    s.state = "connected";
                    s.connectedAt = s.callerBeat = s.calleeBeat = now;
                    push(s);
                }
                break;
            case "ended": case "canceled": case "sdk_canceled": case "rejected": case "sdk_rejected":
            case "busy": case "sdk_busy": case "timeout": case "sdk_timeout": case "failed":
                if (!live) break;
                String base = event.startsWith("sdk_") ? event.substring(4) : event;
                if (s.state.equals("connected")) end(s, base.equals("failed") ? "failed" : "ended");
                else if (base.equals("ended")) end(s, caller ? "canceled" : "rejected");
                else end(s, base);
                break;
            default:
                throw new ApiException(400, "未知的通话事件");
        }
        return view(s, user);
    }

    /** {after}: the user's call state changes after that id, oldest first: {id, session_id, state, media, chat_id}. */
    private Object events(Request req) {
        int user = req.user();
        expireAll();
        long after = req.longParam("after", 0);
        JSONArray out = new JSONArray();
        ArrayDeque<JSONObject> queue = feed.get(user);
        if (queue != null) for (JSONObject e : queue) if (e.optLong("id") > after) out.put(e);
        return out;
    }

    // ---- rules ----

    private String device(Request req) {
        String device = req.str("device_id");
        if (device.isEmpty() || device.length() > 64) throw new ApiException(400, "缺少设备标识");
        return device;
    }

    private Session session(String id, int user) {
        expireAll();
        Session s = sessions.get(id);
        if (s == null) throw new ApiException(404, "通话不存在或已结束");
        if (s.caller != user && s.callee != user) throw new ApiException(403, "无权查看该通话");
        return s;
    }

    private boolean ready(int user) {
        Map<String, Long> devices = presence.get(user);
        long now = System.currentTimeMillis();
        if (devices != null) for (long at : devices.values()) if (now - at < PRESENCE_MS) return true;
        return false;
    }

    private boolean busy(int user) {
        for (Session s : sessions.values()) {
            if ((s.caller == user || s.callee == user) && (s.state.equals("ringing") || s.state.equals("connected"))) return true;
        }
        return false;
    }

    /** Ringing ends after 65 s; a connected call whose side stopped its heartbeat ends as interrupted. */
    private void expireAll() {
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            if (s.state.equals("ringing") && now - s.createdAt > RING_MS) end(s, "timeout");
            else if (s.state.equals("connected")
                    && (now - s.callerBeat > HEARTBEAT_LOST_MS || now - s.calleeBeat > HEARTBEAT_LOST_MS)) end(s, "failed");
        }
    }

    /** The one terminal transition: state, the call-record message and the feed. */
    private void end(Session s, String state) {
        long now = System.currentTimeMillis();
        String result;
        switch (state) {
            case "ended":
                long seconds = (now - s.connectedAt) / 1000;
                result = String.format("通话时长 %02d:%02d", seconds / 60, seconds % 60);
                break;
            case "canceled": result = "已取消"; break;
            case "rejected": result = "已拒绝"; break;
            case "busy": result = "对方忙线中"; break;
            case "timeout": result = s.calleeSeen ? "无人接听" : "对方暂时不在线"; break;
            default: result = "连接中断";
        }
        s.state = state;
        s.endedAt = now;
        chats.record(s.chatId, s.caller, (s.media.equals("video") ? "[视频通话] " : "[语音通话] ") + result);
        push(s);
    }

    private void push(Session s) {
        for (int user : new int[]{s.caller, s.callee}) {
            ArrayDeque<JSONObject> queue = feed.computeIfAbsent(user, k -> new ArrayDeque<>());
            queue.add(Json.obj("id", ++feedSeq, "session_id", s.id, "state", s.state, "media", s.media, "chat_id", s.chatId));
            while (queue.size() > 100) queue.removeFirst();
        }
    }

    private JSONObject view(Session s, int viewer) {
        int other = viewer == s.caller ? s.callee : s.caller;
        JSONObject peer = Accounts.of(server).user(other);
        String avatar = peer.optString("avatar");
        long end = s.endedAt > 0 ? s.endedAt : System.currentTimeMillis();
        return Json.obj("session_id", s.id, "chat_id", s.chatId, "state", s.state, "media", s.media,
                "caller_id", s.caller, "callee_id", s.callee, "peer_id", other, "peer_user_id", "spx_" + other,
                "peer_name", peer.optString("nickname"), "peer_avatar", avatar.isEmpty() ? null : avatar,
                "peer_ready", ready(other), "duration", s.connectedAt > 0 ? (end - s.connectedAt) / 1000 : 0,
                "created_at", StubServer.time(s.createdAt));
    }

    /** Calls meet chats through the chats module: its private chats, and the record as a "call" message. */
    private final class ChatsLink implements ChatLink {
        @Override public int peer(int chatId, int user) {
            int peer = Chats.of(server).peer(user, chatId);
            if (peer == 0) throw new ApiException(403, "你不在该会话中");
            return peer;
        }

        @Override public void record(int chatId, int sender, String text) {
            Chats.of(server).post(sender, chatId, 0, Json.obj("message_type", "call", "content", text));
        }
    }
}
