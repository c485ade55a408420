// Stand-in for the app's backend: balances per user and asset, their transaction log, the payment password.
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class Wallet {
    private final Map<String, BigDecimal> balances = new HashMap<>();
    private final Map<Integer, String> paymentPasswords = new HashMap<>();
    /** Every balance change, oldest first. */
    final List<JSONObject> transactions = new ArrayList<>();
    private int nextTransaction = 1;

    private Wallet() {
    }

    static void register(StubServer s) {
        s.install(new Wallet());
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
}
