// Stand-in for the app's backend part that the call engine's cloud plays: user signatures, engine logins and
// call signalling between engine stand-ins (callengine.* actions; each engine polls its events).
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CallCloud {
    static final int SDK_APP_ID = 20240001;
    static final long SIG_TTL_MS = 24 * 3600_000L;
    /** An engine that has not polled for this long counts as offline. */
    static final long ONLINE_MS = 30_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StubServer server;
    private final Map<String, Sig> sigs = new HashMap<>();
    private final Map<Integer, Login> logins = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<Integer, ArrayDeque<JSONObject>> events = new HashMap<>();
    private long seq;
    private int nextCall = 1;

    private static final class Sig {
        int user;
        long expiresAt;
    }

    private static final class Login {
        String sig;
        long lastPoll;
    }

    private static final class Call {
        String id;
        int caller, callee, room;
        String media, userData, state = "ringing";
        long deadline, connectedAt;
    }

    private CallCloud(StubServer server) {
        this.server = server;
    }

    static void register(StubServer s) {
        CallCloud c = s.install(new CallCloud(s));
        s.action("callengine.login", c::login);
        s.action("callengine.logout", req -> {
            Sig sig = c.sigs.get(req.str("user_sig"));
            Login l = sig == null ? null : c.logins.get(sig.user);
            if (l != null && l.sig.equals(req.str("user_sig"))) c.logins.remove(sig.user);
            return null;
        });
        s.action("callengine.call", c::call);
        s.action("callengine.accept", c::accept);
        s.action("callengine.reject", req -> c.end(req, false));
        s.action("callengine.hangup", req -> c.end(req, true));
        s.action("callengine.poll", c::poll);
    }

    public static CallCloud of(StubServer s) {
        return s.module(CallCloud.class);
    }

    /** A fresh user signature for the user (call holding server.lock). */
    public JSONObject issue(int user) {
        // The user signature here is a random token that only this table can check, unlike the
        // call engine's cloud, where a user signature is derived from the app's secret key and
        // verified without a stored list.
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format("%02x", x));
        Sig sig = new Sig();
        sig.user = user;
        sig.expiresAt = System.currentTimeMillis() + SIG_TTL_MS;
        sigs.put(hex.toString(), sig);
        return Json.obj("sdk_app_id", SDK_APP_ID, "user_sig", hex.toString(), "expires_at", sig.expiresAt / 1000);
    }

    // ---- actions ----

    private Object login(Request req) {
        if (req.num("sdk_app_id", 0) != SDK_APP_ID) throw new ApiException(400, "SDKAppID 不正确");
        Sig sig = sig(req);
        if (!("spx_" + sig.user).equals(req.str("user_id"))) throw new ApiException(401, "通话签名与账号不符");
        Login l = new Login();
        l.sig = req.str("user_sig");
        l.lastPoll = System.currentTimeMillis();
        logins.put(sig.user, l);
        return Json.obj("after", seq);
    }

    private Object call(Request req) {
        int caller = auth(req);
        expire();
        String target = req.str("callee");
        int callee = target.matches("spx_\\d{1,9}") ? Integer.parseInt(target.substring(4)) : 0;
        if (!Accounts.of(server).exists(callee) || callee == caller) throw new ApiException(400, "被叫用户无效");
        String media = req.str("media");
        if (!media.equals("audio") && !media.equals("video")) throw new ApiException(400, "通话类型无效");
        if (active(caller) != null) throw new ApiException(409, "当前正在通话中");
        Call c = new Call();
        c.id = "call" + nextCall++;
        c.caller = caller;
        c.callee = callee;
        c.media = media;
        c.room = (int) req.num("room_id", 0);
        c.userData = req.str("user_data");
        c.deadline = System.currentTimeMillis() + (Math.min(120, Math.max(1, req.num("timeout", 30))) + 5) * 1000L;
        boolean busy = active(callee) != null;
        calls.put(c.id, c);
        Login l = logins.get(callee);
        if (l == null || System.currentTimeMillis() - l.lastPoll > ONLINE_MS) {
            c.state = "ended";
            event(caller, "not_connected", c, "OFFLINE", callee, 0);
        } else if (busy) {
            c.state = "ended";
            event(caller, "not_connected", c, "LINE_BUSY", callee, 0);
        } else {
            event(callee, "received", c, "", caller, 0);
        }
        return Json.obj("call_id", c.id);
    }

    private Object accept(Request req) {
        int user = auth(req);
        expire();
        Call c = find(req, user);
        if (c.callee != user || !c.state.equals("ringing")) throw new ApiException(409, "通话已结束");
        c.state = "connected";
        c.connectedAt = System.currentTimeMillis();
        event(c.caller, "begin", c, "", user, 0);
        event(c.callee, "begin", c, "", user, 0);
        return null;
    }

    /** reject and hangup; an ended call answers as done. */
    private Object end(Request req, boolean hangup) {
        int user = auth(req);
        expire();
        Call c = find(req, user);
        int peer = user == c.caller ? c.callee : c.caller;
        if (c.state.equals("ringing")) {
            if (user == c.caller && hangup && req.str("reason").equals("timeout")) {
                event(c.caller, "not_connected", c, "NO_RESPONSE", c.callee, 0);
                event(c.callee, "not_connected", c, "NO_RESPONSE", c.callee, 0);
            } else {
                event(peer, "not_connected", c, user == c.caller ? "CANCELED" : "REJECT", user, 0);
            }
        } else if (c.state.equals("connected")) {
            event(peer, "end", c, "HANGUP", user, (System.currentTimeMillis() - c.connectedAt) / 1000);
        }
        c.state = "ended";
        return null;
    }

    private Object poll(Request req) {
        int user = auth(req);
        logins.get(user).lastPoll = System.currentTimeMillis();
        expire();
        long after = req.num("after", 0);
        JSONArray out = new JSONArray();
        ArrayDeque<JSONObject> queue = events.get(user);
        if (queue != null) for (JSONObject e : queue) if (e.optLong("id") > after) out.put(e);
        return Json.obj("events", out);
    }

    // ---- helpers ----

    private Sig sig(Request req) {
        Sig sig = sigs.get(req.str("user_sig"));
        if (sig == null) throw new ApiException(401, "通话签名无效");
        if (sig.expiresAt < System.currentTimeMillis()) throw new ApiException(401, "通话签名已过期");
        return sig;
    }

    /** The user of a logged-in signature; 403 when that login was replaced or logged out. */
    private int auth(Request req) {
        Sig sig = sig(req);
        Login l = logins.get(sig.user);
        if (l == null || !l.sig.equals(req.str("user_sig"))) throw new ApiException(403, "通话账号未登录或已在其他设备登录");
        return sig.user;
    }

    private Call find(Request req, int user) {
        Call c = calls.get(req.str("call_id"));
        if (c == null) throw new ApiException(404, "通话不存在");
        if (c.caller != user && c.callee != user) throw new ApiException(403, "无权操作该通话");
        return c;
    }

    private Call active(int user) {
        for (Call c : calls.values()) {
            if ((c.caller == user || c.callee == user) && !c.state.equals("ended")) return c;
        }
        return null;
    }

    /** A ringing call past its ring time (a caller that went away) ends with NO_RESPONSE on both sides. */
    private void expire() {
        long now = System.currentTimeMillis();
        for (Call c : calls.values()) {
            if (c.state.equals("ringing") && now > c.deadline) {
                c.state = "ended";
                event(c.caller, "not_connected", c, "NO_RESPONSE", c.callee, 0);
                event(c.callee, "not_connected", c, "NO_RESPONSE", c.callee, 0);
            }
        }
    }

    private void event(int to, String kind, Call c, String reason, int cause, long seconds) {
        ArrayDeque<JSONObject> queue = events.computeIfAbsent(to, k -> new ArrayDeque<>());
        queue.add(Json.obj("id", ++seq, "kind", kind, "call_id", c.id, "media", c.media,
                "role", to == c.caller ? "caller" : "called", "room_id", c.room, "user_data", c.userData,
                "peer", "spx_" + (to == c.caller ? c.callee : c.caller), "reason", reason, "user", "spx_" + cause,
                "seconds", seconds));
        while (queue.size() > 100) queue.removeFirst();
    }
}
