// Stand-in for the app's backend: accounts, email codes (and the mail_log operator call), logins and profiles.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps users in memory under ids counting up from 10001, indexed by trimmed lowercase username
 * and email, and hooks its auth, me, profile and mail_log handlers into the StubServer. Email
 * codes are six digits stored per purpose and lowercase email. A code may be resent only after 60
 * seconds and is removed by the first correct checkCode; registering and resetting a password each
 * need one. A stored password is a random 16-byte salt in hex, a colon, then the SHA-256 of the
 * salt's hex text followed by the password.
 */
public final class Accounts {
    static final long CODE_TTL_MS = 10 * 60_000L;
    static final long CODE_RESEND_MS = 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StubServer server;
    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<String, Integer> byUsername = new HashMap<>();
    private final Map<String, Integer> byEmail = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private int nextId = 10001;

    private static final class User {
        int id;
        String username;
        String email;
        String nickname;
        String avatar = "";
        String signature = "";
        String password;
        long createdAt;
    }

    private static final class Code {
        String code;
        long sentAt;
    }

    private Accounts(StubServer server) {
        this.server = server;
    }

    static void register(StubServer s) {
        Accounts a = s.install(new Accounts(s));
        s.action("auth.send_code", a::sendCodeAction);
        s.action("auth.register", a::registerAction);
        s.action("auth.login", a::loginAction);
        s.action("auth.reset_password", a::resetAction);
        s.action("auth.logout", req -> {
            s.dropToken(req.token());
            return null;
        });
        s.action("me", req -> a.user(req.user()));
        s.action("profile.update", a::profileAction);
        s.operator("mail_log", req -> {
            JSONArray lines = new JSONArray();
            for (String line : s.mail.tail((int) Math.max(1, req.num("lines", 20)))) lines.put(line);
            return lines;
        });
    }

    public static Accounts of(StubServer s) {
        return s.module(Accounts.class);
    }

    // ---- API for other modules (call holding server.lock; handlers already do) ----

    public boolean exists(int id) {
        return users.containsKey(id);
    }

    /** The user JSON {id, username, email, nickname, avatar, signature, created_at}; 404 when unknown. */
    public JSONObject user(int id) {
        User u = users.get(id);
        if (u == null) throw new ApiException(404, "用户不存在");
        return Json.obj("id", u.id, "username", u.username, "email", u.email, "nickname", u.nickname,
                "avatar", u.avatar, "signature", u.signature, "created_at", StubServer.time(u.createdAt));
    }

    /** True when password is the user's login password. */
    public boolean passwordMatches(int id, String password) {
        User u = users.get(id);
        return u != null && checkPassword(u.password, password);
    }

    /** The id of the user with this username or email (case-insensitive), or 0. */
    public int find(String account) {
        String key = account == null ? "" : account.trim().toLowerCase(Locale.ROOT);
        Integer id = byUsername.get(key);
        if (id == null) id = byEmail.get(key);
        return id == null ? 0 : id;
    }

    /** Emails a fresh 6-digit code for email+purpose (429 when one was sent in the last 60 s). */
    public void sendCode(String email, String purpose) {
        String key = codeKey(email, purpose);
        long now = System.currentTimeMillis();
        Code old = codes.get(key);
        if (old != null && now - old.sentAt < CODE_RESEND_MS) throw new ApiException(429, "发送太频繁，请稍后再试");
        Code c = new Code();
        c.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        c.sentAt = now;
        codes.put(key, c);
        String subject = purpose.equals("register") ? "注册验证码"
                : purpose.equals("reset") ? "重置密码验证码"
                : purpose.equals("payment_password") ? "支付密码验证码" : "验证码";
        server.mail.send(email.trim(), subject, c.code);
    }

    /** Checks and consumes a code; 400 "验证码错误或已过期" when wrong or older than 10 min. */
    public void checkCode(String email, String purpose, String code) {
        String key = codeKey(email, purpose);
        Code c = codes.get(key);
        if (c == null || System.currentTimeMillis() - c.sentAt > CODE_TTL_MS || !c.code.equals(code == null ? "" : code.trim())) {
            throw new ApiException(400, "验证码错误或已过期");
        }
        codes.remove(key);
    }

    /** "salt:sha256hex" of a password. */
    public static String hashPassword(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String s = hex(salt);
        return s + ":" + sha256(s, password);
    }

    public static boolean checkPassword(String stored, String password) {
        if (stored == null || password == null) return false;
        int c = stored.indexOf(':');
        return c > 0 && MessageDigest.isEqual(stored.substring(c + 1).getBytes(StandardCharsets.US_ASCII),
                sha256(stored.substring(0, c), password).getBytes(StandardCharsets.US_ASCII));
    }

    // ---- actions ----

    private Object sendCodeAction(Request req) {
        String email = req.str("email");
        String purpose = req.str("purpose");
        if (!validEmail(email)) throw new ApiException(400, "邮箱格式不正确");
        if (!purpose.equals("register") && !purpose.equals("reset") && !purpose.equals("payment_password")) {
            throw new ApiException(400, "参数错误：purpose");
        }
        if (purpose.equals("register") && byEmail.containsKey(lower(email))) throw new ApiException(409, "邮箱已被注册");
        if (!purpose.equals("register") && !byEmail.containsKey(lower(email))) throw new ApiException(404, "该邮箱未注册");
        sendCode(email, purpose);
        return Json.obj("expires_in", CODE_TTL_MS / 1000, "resend_in", CODE_RESEND_MS / 1000);
    }

    private Object registerAction(Request req) {
        String username = req.str("username");
        String email = req.str("email");
        String password = req.json().optString("password", "");
        String nickname = req.str("nickname");
        if (!username.matches("[A-Za-z0-9_]{3,32}")) throw new ApiException(400, "用户名需为3-32位字母、数字或下划线");
        if (!validEmail(email)) throw new ApiException(400, "邮箱格式不正确");
        if (password.length() < 6) throw new ApiException(400, "密码至少6位");
        if (nickname.length() > 32) throw new ApiException(400, "昵称不能超过32个字符");
        if (byUsername.containsKey(lower(username))) throw new ApiException(409, "用户名已被使用");
        if (byEmail.containsKey(lower(email))) throw new ApiException(409, "邮箱已被注册");
        checkCode(email, "register", req.str("code"));
        User u = new User();
        u.id = nextId++;
        u.username = username;
        u.email = lower(email);
        u.nickname = nickname.isEmpty() ? username : nickname;
        u.password = hashPassword(password);
        u.createdAt = System.currentTimeMillis();
        users.put(u.id, u);
        byUsername.put(lower(username), u.id);
        byEmail.put(u.email, u.id);
        return Json.obj("token", server.issueToken(u.id), "user", user(u.id));
    }

    private Object loginAction(Request req) {
        int id = find(req.str("account"));
        User u = users.get(id);
        if (u == null || !checkPassword(u.password, req.json().optString("password", ""))) {
            throw new ApiException(401, "用户名或密码错误");
        }
        return Json.obj("token", server.issueToken(u.id), "user", user(u.id));
    }

    /** {email, code, password}: sets a new login password with a "reset" code. */
    private Object resetAction(Request req) {
        String email = req.str("email");
        String password = req.json().optString("password", "");
        if (!validEmail(email)) throw new ApiException(400, "邮箱格式不正确");
        if (password.length() < 6) throw new ApiException(400, "密码至少6位");
        Integer id = byEmail.get(lower(email));
        if (id == null) throw new ApiException(404, "该邮箱未注册");
        checkCode(email, "reset", req.str("code"));
        users.get(id).password = hashPassword(password);
        return null;
    }

    private Object profileAction(Request req) {
        User u = users.get(req.user());
        if (u == null) throw new ApiException(401, "请先登录");
        JSONObject body = req.json();
        if (body.has("nickname")) {
            String n = req.str("nickname");
            if (n.isEmpty()) throw new ApiException(400, "昵称不能为空");
            if (n.length() > 32) throw new ApiException(400, "昵称不能超过32个字符");
            u.nickname = n;
        }
        if (body.has("avatar")) {
            String a = req.str("avatar");
            if (a.length() > 1024) throw new ApiException(400, "头像地址过长");
            u.avatar = a;
        }
        if (body.has("signature")) {
            String s = req.str("signature");
            if (s.length() > 200) throw new ApiException(400, "签名不能超过200个字符");
            u.signature = s;
        }
        return user(u.id);
    }

    private static boolean validEmail(String email) {
        return email.length() <= 254 && email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    }

    private static String codeKey(String email, String purpose) {
        return purpose + "|" + lower(email);
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String sha256(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            return hex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
