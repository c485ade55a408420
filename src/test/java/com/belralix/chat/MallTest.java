package com.belralix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.Wallet;

/** Jobs 20-22: the mall for buyers and merchants, and navigation to a shop. */
public class MallTest extends AppTestBase {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4YWMDRwzEcQAREhQBbrqBkwAAAABJRU5ErkJggg==");

    // ---- the stand-in, driven directly as the other party ----

    /** POSTs an action (or an operator call when token is null) and returns the reply's data. */
    static Object call(String token, String action, JSONObject body) throws Exception {
        String path = token == null ? "/operator?op=" + action : "/api?action=" + action;
        HttpsURLConnection c = (HttpsURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setSSLSocketFactory(SSLHelper.getSSLContext().getSocketFactory());
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream()) {
            JSONObject envelope = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(envelope.optString("message"), 200, status);
            return envelope.opt("data");
        }
    }

    static JSONObject obj(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    /** Registers a user through the API; returns the token. */
    static String signUp(String name) throws Exception {
        String email = name + "@example.com";
        call("", "auth.send_code", obj("email", email, "purpose", "register"));
        return ((JSONObject) call("", "auth.register", obj("username", name, "email", email,
                "code", mailedCode(email), "password", "secret1"))).getString("token");
    }

    static int userId(String token) throws Exception {
        return ((JSONObject) call(token, "me", new JSONObject())).getInt("id");
    }

    /** 1000 SPX001 and the payment password 123456. */
    static void fund(int user) {
        synchronized (server.lock) {
            Wallet wallet = Wallet.of(server);
            wallet.move(user, "SPX001", new BigDecimal(1000), "deposit", "test", "");
            wallet.setPaymentPassword(user, "123456");
        }
    }

    static BigDecimal balance(int user) {
        synchronized (server.lock) {
            return Wallet.of(server).balance(user, "SPX001");
        }
    }

    /** An approved shop for the token's user, at a wgs84 point. */
    static void openShop(String token, String name) throws Exception {
        call(token, "merchant.apply", obj("name", name, "category", "数码", "contact_name", "王", "contact_phone", "13800000000",
                "address", "北京市朝阳区 1 号", "latitude", "39.9", "longitude", "116.4", "coordinate_system", "wgs84", "level", "basic"));
        call(null, "merchant_review", obj("user_id", userId(token)));
    }

    static String image() throws Exception {
        return server.files.put(PNG, "p.png", "image/png").url();
    }

    /** Publishes a product; variants are {name, price, stock, color}. Returns its id. */
    static int publish(String token, String name, String type, Object[]... variants) throws Exception {
        JSONArray list = new JSONArray();
        for (Object[] v : variants) {
            list.put(obj("id", "v" + java.util.UUID.randomUUID().toString().replace("-", ""), "name", v[0], "cny_price", v[1],
                    "stock", v[2], "attributes", obj("颜色", v[3])));
        }
        return ((JSONObject) call(token, "merchant.product.save", obj("product_type", type, "name", name, "description", "好物",
                "cny_price", "33.5", "stock", "3", "images", new JSONArray().put(image()), "consultation_group_code", "ABC123",
                "shipping_fee", "0", "variants", list))).getInt("id");
    }

    /** A paid order of the buyer's: quote then orders.redeem. */
    static int buy(String buyer, int product, String variant, JSONObject address) throws Exception {
        int addressId = address == null ? 0 : ((JSONObject) call(buyer, "wallet.address.save", address)).getInt("id");
        JSONObject quote = (JSONObject) call(buyer, "checkout.quote", obj("product_id", product, "variant_id", variant,
                "quantity", 1, "address_id", addressId));
        return ((JSONObject) call(buyer, "orders.redeem", obj("quote_id", quote.getString("quote_id"),
                "client_request_id", java.util.UUID.randomUUID().toString().replace("-", ""),
                "payment_password", "123456"))).getInt("order_id");
    }

    static JSONObject address() throws Exception {
        return obj("name", "李四", "phone", "13900000000", "province", "广东", "city", "深圳", "district", "南山", "detail", "科技园 2 号");
    }

    // ---- the app ----

    /** A new user logged in on the explore tab, with 1000 SPX001 and the payment password. */
    static MainActivity buyer() throws Exception {
        MainActivity activity = launch().get();
        register(activity, unique("buyer"), "secret1");
        waitUntil("tabs", () -> showsText(activity, "生态"));
        fund(activity.mallUserId());
        click(activity, "生态");
        return activity;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits for a dialog showing this text. */
    static void waitDialog(String text) {
        waitUntil("dialog " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(dialog(), TextView.class, v -> text.contentEquals(v.getText())) != null);
    }

    static void clickIn(View root, String text) {
        TextView view = find(root, TextView.class, v -> text.contentEquals(v.getText()));
        assertNotNull("no view shows " + text, view);
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the input that follows the label (the mall forms' label-above-field layout). */
    static void fill(View root, String label, String value) {
        TextView caption = find(root, TextView.class, v -> !(v instanceof EditText) && label.contentEquals(v.getText()));
        assertNotNull("no label " + label, caption);
        ViewGroup parent = (ViewGroup) caption.getParent();
        ((EditText) parent.getChildAt(parent.indexOfChild(caption) + 1)).setText(value);
    }

    static void typeIn(View root, String hint, String value) {
        EditText input = find(root, EditText.class, v -> hint.contentEquals(v.getHint()));
        assertNotNull("no field " + hint, input);
        input.setText(value);
    }

    static void chooseItem(int index) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notice (AppNotice) on screen, or "". */
    static String notice() throws Exception {
        Field f = AppNotice.class.getDeclaredField("popup");
        f.setAccessible(true);
        PopupWindow popup = (PopupWindow) f.get(null);
        return popup == null ? "" : ((TextView) popup.getContentView()).getText().toString();
    }

    static void waitNotice(String text) {
        waitUntil("notice " + text, () -> {
            try {
                return notice().equals(text);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Answers the picker or scanner the app started last. */
    static void answer(Activity activity, Intent result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent photo() throws Exception {
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), PNG);
        return new Intent().setData(Uri.fromFile(file));
    }

    static void dump(View v) {
        if (v instanceof TextView) System.out.println("TEXT: " + v.isShown() + " " + v.isAttachedToWindow() + " " + ((TextView) v).getText() + " / " + ((TextView) v).getHint());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
    }

    static void back(MainActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- job 20 ----

    @Test
    public void buyerPaysTracksReviewsAndAsksForAfterSale() throws Exception {
        String merchant = signUp(unique("shop"));
        openShop(merchant, "数码小店");
        int product = publish(merchant, "蓝牙耳机", "physical", new Object[]{"红色款", "67", 5, "红"}, new Object[]{"蓝色款", "67", 2, "蓝"});
        MainActivity activity = buyer();
        int me = activity.mallUserId();
        click(activity, "打开商城");
        waitUntil("catalogue", () -> showsText(activity, "蓝牙耳机"));
        click(activity, "蓝牙耳机");
        click(activity, "选择规格 · 立即购买");
        clickIn(dialog(), "蓝");
        clickIn(dialog(), "＋");
        clickIn(dialog(), "确定");
        assertTrue(showsText(activity, "蓝色款 × 2"));
        // Reopening the sheet keeps the chosen variant.
        click(activity, "修改规格与数量");
        clickIn(dialog(), "确定");
        assertTrue(showsText(activity, "蓝色款 × 2"));

        click(activity, "选择收货地址  ›");
        click(activity, "＋ 新增收货地址");
        String[] labels = {"收货人", "联系电话", "省 / 自治区 / 直辖市", "城市", "区 / 县", "街道、楼栋、门牌号"};
        String[] values = {"李四", "13900000000", "广东", "深圳", "南山", "科技园 2 号"};
        for (int i = 0; i < labels.length; i++) fill(root(activity), labels[i], values[i]);
        click(activity, "保存并使用");
        waitUntil("address chosen", () -> showsText(activity, "南山科技园 2 号  ›"));

        for (String password : new String[]{"000000", "123456"}) {
            click(activity, "核对订单金额");
            waitDialog("确认支付 400.00 SPX001");
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            typeIn(dialog(), "输入 6 位数字支付密码", password);
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            if (password.equals("000000")) waitNotice("支付密码错误");
        }
        waitUntil("order", () -> showsText(activity, "待发货"));
        assertEquals(0, balance(me).compareTo(new BigDecimal(600)));
        JSONObject listed = ((JSONArray) call(merchant, "merchant.products", new JSONObject())).getJSONObject(0);
        assertEquals(0, listed.getJSONArray("variants").getJSONObject(1).getInt("stock"));

        // The product page still thinks two are left: the stand-in refuses.
        back(activity);
        click(activity, "选择规格 · 立即购买");
        click(activity, "核对订单金额");
        waitNotice("库存不足，当前库存 0 件");

        int order = ((JSONArray) call(merchant, "merchant.orders", new JSONObject())).getJSONObject(0).getInt("id");
        call(merchant, "merchant.order.ship", obj("order_id", order, "carrier", "顺丰", "tracking_number", "SF1"));
        back(activity);
        back(activity);
        back(activity);
        click(activity, "商城订单");
        waitUntil("orders", () -> showsText(activity, "待收货 · #" + order));
        click(activity, "查看订单详情");
        waitUntil("tracking", () -> showsText(activity, "顺丰 · SF1"));
        click(activity, "确认收货 / 交付完成");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("received", () -> showsText(activity, "评价已购商品"));
        click(activity, "评价已购商品");
        fill(dialog(), "购买体验（不超过 1000 字）", "音质很好");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("review listed", () -> showsText(activity, "买家评价") && showsText(activity, "音质很好"));

        back(activity);
        waitUntil("order again", () -> showsText(activity, "申请售后"));
        click(activity, "申请售后");
        click(activity, "售后类型：仅退款");
        chooseItem(1);
        fill(root(activity), "问题说明与退款原因", "左耳没有声音");
        click(activity, "＋ 批量选择手机图片");
        answer(activity, photo());
        waitUntil("proof uploaded", () -> showsText(activity, "图片 1"));
        click(activity, "提交售后申请");
        waitUntil("after-sale filed", () -> showsText(activity, "申请已提交"));

        call(null, "mall_after_sale", obj("order_id", order, "decision", "return_approved", "return_address", "深圳退货仓"));
        click(activity, "刷新订单");
        waitUntil("return approved", () -> showsText(activity, "填写退货物流"));
        click(activity, "填写退货物流");
        fill(dialog(), "承运商", "顺丰");
        fill(dialog(), "退货单号", "SF2");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("return shipped", () -> showsText(activity, "退货物流：顺丰 SF2"));
        JSONObject detail = (JSONObject) call(merchant, "merchant.order.detail", obj("id", order));
        assertEquals("return_shipped", detail.getString("after_sale_status"));
        assertTrue(detail.getString("after_sale_reason").contains("退货退款"));
    }
}
