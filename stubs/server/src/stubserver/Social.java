// Stand-in for the app's backend: friendships, contact remarks, finding users and adding friends (the chats module extends this).
package stubserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Social {
    private final Map<Integer, Set<Integer>> friends = new HashMap<>();
    /** "viewer:user" → the viewer's remark for that user. */
    private final Map<String, String> remarks = new HashMap<>();

    private Social() {
    }

    static void register(StubServer s) {
        Social social = s.install(new Social());
        s.operator("make_friends", req -> {
            int a = (int) req.num("a", 0);
            int b = (int) req.num("b", 0);
            Accounts accounts = Accounts.of(s);
            if (!accounts.exists(a) || !accounts.exists(b)) throw new ApiException(404, "用户不存在");
            if (a == b) throw new ApiException(400, "不能添加自己为好友");
            social.befriend(a, b);
            return Json.obj("a", a, "b", b);
        });
        // The friend list: [{id, username, nickname, name, remark, avatar_url, is_friend}].
        s.action("contacts", req -> {
            JSONArray out = new JSONArray();
            for (int f : social.friends(req.user())) out.put(social.profile(s, req.user(), f));
            return out;
        });
        // Finding a user: q is a user (SPX) id, a username or an email; [] when nobody matches.
        s.action("users.search", req -> {
            String q = req.str("q");
            int id = q.matches("\\d{1,9}") ? Integer.parseInt(q) : Accounts.of(s).find(q);
            JSONArray out = new JSONArray();
            if (Accounts.of(s).exists(id)) out.put(social.profile(s, req.user(), id));
            return out;
        });
        s.action("users.profile", req -> social.profile(s, req.user(), (int) req.num("user_id", 0)));
        // Adding a friend is direct (by id or a scanned QR code): both become friends at once.
        s.action("contacts.add", req -> {
            int me = req.user();
            int id = (int) req.num("user_id", 0);
            if (!Accounts.of(s).exists(id)) throw new ApiException(404, "用户不存在");
            if (id == me) throw new ApiException(400, "不能添加自己为好友");
            social.befriend(me, id);
            return social.profile(s, me, id);
        });
        // {user_id, remark}: the caller's remark for a friend; "" clears it.
        s.action("contacts.remark", req -> {
            int me = req.user();
            int id = (int) req.num("user_id", 0);
            String remark = req.str("remark");
            if (!social.areFriends(me, id)) throw new ApiException(403, "只能给好友设置备注");
            if (remark.codePointCount(0, remark.length()) > 30) throw new ApiException(400, "备注不能超过30个字");
            if (remark.isEmpty()) social.remarks.remove(me + ":" + id);
            else social.remarks.put(me + ":" + id, remark);
            return social.profile(s, me, id);
        });
    }

    /** A user as the viewer sees them: {id, username, nickname, name, avatar_url, signature, is_friend, remark}; 404 when unknown. */
    JSONObject profile(StubServer s, int viewer, int id) {
        JSONObject u = Accounts.of(s).user(id);
        return Json.obj("id", id, "username", u.optString("username"), "nickname", u.optString("nickname"),
                "name", u.optString("nickname"), "avatar_url", u.optString("avatar"), "signature", u.optString("signature"),
                "is_friend", areFriends(viewer, id), "remark", remark(viewer, id));
    }

    public static Social of(StubServer s) {
        return s.module(Social.class);
    }

    // Call holding server.lock (handlers already do).

    /** The user's friend ids, ascending (a copy). */
    public Set<Integer> friends(int user) {
        Set<Integer> f = friends.get(user);
        return f == null ? new TreeSet<>() : new TreeSet<>(f);
    }

    public boolean areFriends(int a, int b) {
        Set<Integer> f = friends.get(a);
        return f != null && f.contains(b);
    }

    /** The viewer's remark for the user, "" when none. */
    public String remark(int viewer, int user) {
        return remarks.getOrDefault(viewer + ":" + user, "");
    }

    public void befriend(int a, int b) {
        friends.computeIfAbsent(a, k -> new TreeSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new TreeSet<>()).add(a);
    }

    public void unfriend(int a, int b) {
        Set<Integer> fa = friends.get(a);
        if (fa != null) fa.remove(b);
        Set<Integer> fb = friends.get(b);
        if (fb != null) fb.remove(a);
        remarks.remove(a + ":" + b);
        remarks.remove(b + ":" + a);
    }
}
