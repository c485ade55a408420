// Stand-in for the app's backend: balances per user and asset, their transaction log, the payment password,
// BSC binding, transfers and staking; the `deposit` operator call stands in for the BSC chain.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Wallet {
    /** The assets a wallet holds, in display order (all on BSC). */
    public static final List<String> ASSETS = Arrays.asList("SPX001", "XKRS");
    /** Up to 10 integer digits and 6 decimals, as the app's amount fields. */
    static final String AMOUNT = "(0|[1-9][0-9]{0,9})([.][0-9]{1,6})?";
    private static final long DAY_MS = 86_400_000L;

    private final Map<String, BigDecimal> balances = new HashMap<>();
    private final Map<Integer, String> paymentPasswords = new HashMap<>();
    /** Every balance change, oldest first. */
    final List<JSONObject> transactions = new ArrayList<>();
    private int nextTransaction = 1;
    private final Map<Integer, JSONObject> bindings = new HashMap<>();
    private final List<JSONObject> plans = new ArrayList<>();
    /** Stakes, oldest first: the record JSON plus "user_id" and "maturity" (millis). */
    private final List<JSONObject> stakes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private Wallet() {
        plan(1, 30, "0.06", "6%");
        plan(2, 90, "0.082", "8.2%");
        plan(3, 180, "0.12", "12%");
    }

    static void register(StubServer s) {
        Wallet w = s.install(new Wallet());
        s.action("wallet", req -> w.walletAction(req.user()));
        s.action("wallet.binding", req -> w.binding(req.user()));
        s.action("wallet.bind", w::bindAction);
        s.action("wallet.transfer", w::transferAction);
        s.action("wallet.transactions", w::transactionsAction);
        s.action("payment.password.status", req -> Json.obj("configured", w.hasPaymentPassword(req.user())));
        s.action("payment.password.set", w::setPasswordAction);
        s.action("payment.password.email.code", w::emailCodeAction);
        s.action("payment.password.change.email", w::changePasswordAction);
        s.action("staking", req -> w.stakingAction(req.user()));
        s.action("staking.plans", req -> new JSONArray(w.plans));
        s.action("staking.stake", w::stakeAction);
        s.operator("deposit", w::depositOperator);
    }

    public static Wallet of(StubServer s) {
        return s.module(Wallet.class);
    }

    // Call holding server.lock (handlers already do).

    public BigDecimal balance(int user, String asset) {
        return balances.getOrDefault(user + ":" + asset, BigDecimal.ZERO);
    }

    /** Moves funds and logs the change; refuses to go below zero. Returns the transaction. */
    public JSONObject move(int user, String asset, BigDecimal delta, String type, String note, String ref) {
        BigDecimal after = balance(user, asset).add(delta);
        if (after.signum() < 0) throw new ApiException(400, "余额不足");
        balances.put(user + ":" + asset, after);
        JSONObject row = Json.obj("id", nextTransaction++, "user_id", user, "asset", asset,
                "amount", delta.toPlainString(), "balance", after.toPlainString(), "type", type,
                "note", note, "ref", ref, "created_at", StubServer.time(System.currentTimeMillis()));
        transactions.add(row);
        return row;
    }

    public boolean hasPaymentPassword(int user) {
        return paymentPasswords.containsKey(user);
    }

    public void setPaymentPassword(int user, String password) {
        paymentPasswords.put(user, Accounts.hashPassword(password));
    }

    /** Refuses a missing or wrong payment password. */
    public void checkPaymentPassword(int user, String password) {
        String stored = paymentPasswords.get(user);
        if (stored == null) throw new ApiException(409, "请先设置支付密码");
        if (password == null || !Accounts.checkPassword(stored, password)) throw new ApiException(403, "支付密码错误");
    }

    /** A positive amount of at most 6 decimals and 1e9; 400 with the app's message otherwise. */
    static BigDecimal amount(String value) {
        BigDecimal v = value.matches(AMOUNT) ? new BigDecimal(value) : BigDecimal.ZERO;
        if (v.signum() <= 0 || v.compareTo(new BigDecimal("1000000000")) > 0) {
            throw new ApiException(400, "请输入有效金额，最多 6 位小数");
        }
        return v;
    }

    static String asset(String symbol) {
        if (!ASSETS.contains(symbol)) throw new ApiException(400, "不支持的资产：" + symbol);
        return symbol;
    }

    static String plain(BigDecimal v) {
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    /** A user's display name: nickname, else username. */
    static String name(StubServer s, int user) {
        JSONObject u = Accounts.of(s).user(user);
        String n = u.optString("nickname", "");
        return n.isEmpty() ? u.optString("username", "") : n;
    }

    // ---- wallet ----

    private JSONArray walletAction(int user) {
        settleStakes(user);
        JSONArray out = new JSONArray();
        for (String a : ASSETS) out.put(Json.obj("symbol", a, "chain", "BSC", "balance", plain(balance(user, a))));
        return out;
    }

    private JSONObject binding(int user) {
        JSONObject b = bindings.get(user);
        return b != null ? b : Json.obj("bound", false, "address", "", "chain", "BSC");
    }

    /** {address, password}: binds a BSC address for good, confirmed with the login password. */
    private Object bindAction(Request req) {
        int user = req.user();
        if (bindings.containsKey(user)) throw new ApiException(409, "BSC 钱包已绑定且不可更换");
        String address = req.str("address");
        if (!address.matches("0x[0-9a-fA-F]{40}")) throw new ApiException(400, "BSC 地址格式不正确");
        String password = req.json().optString("password", "");
        if (password.isEmpty()) throw new ApiException(400, "请输入当前账户密码确认绑定");
        if (!Accounts.of(req.server()).passwordMatches(user, password)) throw new ApiException(403, "账户密码错误");
        JSONObject b = Json.obj("bound", true, "address", address, "chain", "BSC",
                "bound_at", StubServer.time(System.currentTimeMillis()));
        bindings.put(user, b);
        return b;
    }

    /** {to_user_id, symbol, amount, payment_password}: to a friend, paid with the payment password. */
    private Object transferAction(Request req) {
        int user = req.user();
        int to = (int) req.num("to_user_id", 0);
        if (to == user) throw new ApiException(400, "不能向自己转账");
        if (!Social.of(req.server()).areFriends(user, to)) throw new ApiException(403, "只能向好友转账");
        String symbol = asset(req.str("symbol"));
        BigDecimal amount = amount(req.str("amount"));
        checkPaymentPassword(user, req.json().optString("payment_password", ""));
        String ref = "transfer:" + nextTransaction;
        JSONObject out = move(user, symbol, amount.negate(), "transfer_out", "转账给 " + name(req.server(), to), ref);
        move(to, symbol, amount, "transfer_in", "收到 " + name(req.server(), user) + " 的转账", ref);
        return Json.obj("id", out.optInt("id"), "to_user_id", to, "symbol", symbol, "amount", plain(amount),
                "balance", plain(balance(user, symbol)));
    }

    /** {filter: all|in|out|transfer|red_packet|staking, before_id}: newest first, 20 a page. */
    private Object transactionsAction(Request req) {
        int user = req.user();
        String filter = req.str("filter").isEmpty() ? "all" : req.str("filter");
        if (!Arrays.asList("all", "in", "out", "transfer", "red_packet", "staking").contains(filter)) {
            throw new ApiException(400, "参数错误：filter");
        }
        long before = req.num("before_id", 0);
        JSONArray items = new JSONArray();
        int next = 0;
        for (int i = transactions.size() - 1; i >= 0; i--) {
            JSONObject t = transactions.get(i);
            if (t.optInt("user_id") != user || (before > 0 && t.optInt("id") >= before)) continue;
            String type = t.optString("type");
            boolean in = !t.optString("amount").startsWith("-");
            boolean match = filter.equals("all") || (filter.equals("in") && in) || (filter.equals("out") && !in)
                    || (filter.equals("transfer") && type.startsWith("transfer"))
                    || (filter.equals("red_packet") && type.startsWith("red_packet"))
                    || (filter.equals("staking") && type.startsWith("stake"));
            if (!match) continue;
            if (items.length() == 20) {
                next = items.optJSONObject(19).optInt("id");
                break;
            }
            items.put(t);
        }
        return Json.obj("items", items, "next_before_id", next);
    }

    // ---- payment password ----

    private static String sixDigits(Request req) {
        String password = req.json().optString("password", "");
        if (!password.matches("[0-9]{6}")) throw new ApiException(400, "支付密码须为六位数字");
        if (!password.equals(req.json().optString("confirmation", ""))) throw new ApiException(400, "两次输入的支付密码不一致");
        return password;
    }

    private Object setPasswordAction(Request req) {
        int user = req.user();
        if (hasPaymentPassword(user)) throw new ApiException(409, "支付密码已设置，请通过邮箱验证修改");
        setPaymentPassword(user, sixDigits(req));
        return Json.obj("configured", true);
    }

    private Object emailCodeAction(Request req) {
        int user = req.user();
        if (!hasPaymentPassword(user)) throw new ApiException(409, "尚未设置支付密码");
        Accounts.of(req.server()).sendCode(Accounts.of(req.server()).user(user).optString("email"), "payment_password");
        return Json.obj("expires_in", Accounts.CODE_TTL_MS / 1000);
    }

    private Object changePasswordAction(Request req) {
        int user = req.user();
        if (!hasPaymentPassword(user)) throw new ApiException(409, "尚未设置支付密码");
        String password = sixDigits(req);
        Accounts accounts = Accounts.of(req.server());
        accounts.checkCode(accounts.user(user).optString("email"), "payment_password", req.str("code"));
        setPaymentPassword(user, password);
        return Json.obj("configured", true);
    }

    // ---- staking (SPX001 locked for a plan's days; principal and reward return at maturity) ----

    private void plan(int id, int days, String rate, String apy) {
        plans.add(Json.obj("id", id, "title", days + " 天锁仓", "days", days, "apy", apy, "rate", rate,
                "min_amount", "100", "symbol", "SPX001"));
    }

    private Object stakeAction(Request req) {
        int user = req.user();
        long planId = req.num("plan_id", 0);
        JSONObject plan = null;
        for (JSONObject p : plans) if (p.optInt("id") == planId) plan = p;
        if (plan == null) throw new ApiException(404, "质押方案不存在");
        String value = req.str("amount");
        if (!value.matches("[1-9][0-9]{0,9}")) throw new ApiException(400, "质押数量须为整数");
        BigDecimal amount = new BigDecimal(value);
        if (amount.compareTo(new BigDecimal(plan.optString("min_amount"))) < 0) {
            throw new ApiException(400, "质押数量不能低于 " + plan.optString("min_amount") + " SPX001");
        }
        int days = plan.optInt("days");
        BigDecimal reward = amount.multiply(new BigDecimal(plan.optString("rate"))).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(365), 6, RoundingMode.DOWN);
        long now = System.currentTimeMillis();
        int id = stakes.size() + 1;
        move(user, "SPX001", amount.negate(), "stake", "锁仓质押 · " + plan.optString("title"), "stake:" + id);
        JSONObject record = Json.obj("id", id, "plan_id", planId, "title", plan.optString("title"), "symbol", "SPX001",
                "amount", plain(amount), "days", days, "apy", plan.optString("apy"), "reward", plain(reward),
                "started_at", StubServer.time(now), "matures_at", StubServer.time(now + days * DAY_MS),
                "status", "active", "user_id", user, "maturity", now + days * DAY_MS);
        stakes.add(record);
        return view(record);
    }

    private Object stakingAction(int user) {
        settleStakes(user);
        BigDecimal staked = BigDecimal.ZERO;
        BigDecimal earned = BigDecimal.ZERO;
        JSONArray records = new JSONArray();
        for (int i = stakes.size() - 1; i >= 0; i--) {
            JSONObject r = stakes.get(i);
            if (r.optInt("user_id") != user) continue;
            if (r.optString("status").equals("active")) staked = staked.add(new BigDecimal(r.optString("amount")));
            else earned = earned.add(new BigDecimal(r.optString("reward")));
            records.put(view(r));
        }
        return Json.obj("symbol", "SPX001", "available", plain(balance(user, "SPX001")),
                "total_staked", plain(staked), "total_earned", plain(earned), "records", records);
    }

    /** Pays back principal and reward of the user's matured stakes. */
    private void settleStakes(int user) {
        long now = System.currentTimeMillis();
        for (JSONObject r : stakes) {
            if (r.optInt("user_id") != user || !r.optString("status").equals("active") || r.optLong("maturity") > now) continue;
            Json.put(r, "status", "done");
            move(user, "SPX001", new BigDecimal(r.optString("amount")).add(new BigDecimal(r.optString("reward"))),
                    "stake_redeem", "质押到期 · 本金与收益", "stake:" + r.optInt("id"));
        }
    }

    private static JSONObject view(JSONObject record) {
        JSONObject v = Json.obj();
        for (String k : new String[]{"id", "plan_id", "title", "symbol", "amount", "days", "apy", "reward",
                "started_at", "matures_at", "status"}) Json.put(v, k, record.opt(k));
        return v;
    }

    // ---- the BSC chain stand-in ----

    /** Operator {user_id, symbol, amount, tx_hash?}: a deposit arriving from the chain. */
    private Object depositOperator(Request req) {
        int user = (int) req.num("user_id", 0);
        if (!Accounts.of(req.server()).exists(user)) throw new ApiException(404, "用户不存在");
        String symbol = asset(req.str("symbol"));
        BigDecimal amount = amount(req.str("amount"));
        String hash = req.str("tx_hash");
        if (hash.isEmpty()) {
            byte[] b = new byte[32];
            random.nextBytes(b);
            StringBuilder sb = new StringBuilder("0x");
            for (byte x : b) sb.append(String.format("%02x", x));
            hash = sb.toString();
        }
        return move(user, symbol, amount, "deposit", "BSC 充值", hash);
    }
}
