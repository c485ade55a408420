// Stand-in for the app's backend: friendships (the chats module extends this).
package stubserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Social {
    private final Map<Integer, Set<Integer>> friends = new HashMap<>();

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
        // The friend list: [{id, username, nickname, name, remark, avatar_url}].
        s.action("contacts", req -> {
            JSONArray out = new JSONArray();
            for (int f : social.friends(req.user())) {
                JSONObject u = Accounts.of(s).user(f);
                out.put(Json.obj("id", f, "username", u.optString("username"), "nickname", u.optString("nickname"),
                        "name", u.optString("nickname"), "remark", "", "avatar_url", u.optString("avatar")));
            }
            return out;
        });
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

    public void befriend(int a, int b) {
        friends.computeIfAbsent(a, k -> new TreeSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new TreeSet<>()).add(a);
    }

    public void unfriend(int a, int b) {
        Set<Integer> fa = friends.get(a);
        if (fa != null) fa.remove(b);
        Set<Integer> fb = friends.get(b);
        if (fb != null) fb.remove(a);
    }
}
