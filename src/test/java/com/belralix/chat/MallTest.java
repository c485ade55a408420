/*
 * Exercises the mall end to end: a buyer choosing variants, paying with a payment password,
 * tracking, reviewing and asking for after-sale; a merchant applying, publishing, shipping,
 * redeeming and settling; the product page and storefront navigation; and the server's rules for
 * uncertain payments and stale versions. Each test plays the other party by calling the stub
 * server over HTTP through call and reply, with a null token reaching operator endpoints that
 * approve shops, make groups or decide after-sales. The app itself is driven through its views,
 * dialogs and shadowed activity results. Wallet state is read and changed under server.lock. Many
 * helpers act on the latest dialog or the top page, so steps must follow the order in which
 * screens open.
 */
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
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.Wallet;

/** The mall for buyers and merchants, and navigation to a shop. */
public class MallTest extends AppTestBase {
    // ---- the stand-in, driven directly as the other party ----

    /** POSTs an action (or an operator call when token is null) and returns the reply's data (code 0 expected). */
    static Object call(String token, String action, JSONObject body) throws Exception {
        // A null token picks the operator path, and any other token the API path; e.g. action "me"
        // with a token posts to the base URL plus "/api?action=me".
        return http(server.baseUrl() + (token == null ? "/operator?op=" : "/api?action=") + action, token, body);
    }

    /** The reply's envelope {code, message, data}. */
    static JSONObject reply(String token, String action, JSONObject body) throws Exception {
        // Chooses the URL the same way but keeps the whole envelope, so a test can read the
        // message of a refused call.
        return envelope(server.baseUrl() + (token == null ? "/operator?op=" : "/api?action=") + action, token, body);
    }

    /** Registers a user through the API; returns the token. */
    static String signUp(String name) throws Exception {
        // The token is non-null, so both auth calls go to the API path; the registration code is
        // the one the server mailed to this address.
        String email = name + "@example.com";
        call("", "auth.send_code", obj("email", email, "purpose", "register"));
        return ((JSONObject) call("", "auth.register", obj("username", name, "email", email,
                "code", mailedCode(email), "password", "secret1"))).getString("token");
    }

    static int userId(String token) throws Exception {
        // Operator calls take user ids, so the token is turned into an id through "me".
        return ((JSONObject) call(token, "me", new JSONObject())).getInt("id");
    }

    /** 1000 SPX001 and the payment password 123456. */
    static void fund(int user) {
        // The deposit and the payment password are written straight into the wallet, bypassing the
        // app.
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
        // The operator approval is keyed by user id, which is why the token is resolved first.
        call(null, "merchant_review", obj("user_id", userId(token)));
    }

    static String image() throws Exception {
        // Stores the PNG bytes in the server's file store and returns its URL for use as a product
        // image.
        return server.files.put(PNG, "p.png", "image/png").url();
    }

    /** Publishes a product with a consultation group of the merchant's; variants are {name, price, stock, color}. Returns its id. */
    static int publish(String token, String name, String type, Object[]... variants) throws Exception {
        // The operator makes a group owned by the merchant, and its id is padded to six digits as
        // the consultation code, e.g. 7 becomes "000007".
        int group = ((JSONObject) call(null, "make_group", obj("owner", userId(token), "name", name + "咨询群"))).getInt("group_id");
        JSONArray list = new JSONArray();
        for (Object[] v : variants) {
            // Each variant gets a random id of "v" plus 32 hex digits, and its fourth field
            // becomes the colour attribute, e.g. {"红色款", "67", 5, "红"}.
            list.put(obj("id", "v" + java.util.UUID.randomUUID().toString().replace("-", ""), "name", v[0], "cny_price", v[1],
                    "stock", v[2], "attributes", obj("颜色", v[3])));
        }
        // Without variants the list is empty and the base price 33.5 and stock 3 apply; a
        // 2048-byte file serves as the video.
        return ((JSONObject) call(token, "merchant.product.save", obj("product_type", type, "name", name, "description", "好物",
                "cny_price", "33.5", "stock", "3", "images", new JSONArray().put(image()), "consultation_group_code", String.format("%06d", group),
                "shipping_fee", "0", "variants", list, "video_url", server.files.put(new byte[2048], "v.mp4", "video/mp4").url()))).getInt("id");
    }

    /** A paid order of the buyer's: quote then orders.redeem. */
    static int buy(String buyer, int product, String variant, JSONObject address) throws Exception {
        // With no address the quote gets id 0, which is used for local and digital products.
        int addressId = address == null ? 0 : ((JSONObject) call(buyer, "wallet.address.save", address)).getInt("id");
        JSONObject quote = (JSONObject) call(buyer, "checkout.quote", obj("product_id", product, "variant_id", variant,
                "quantity", 1, "address_id", addressId));
        // Each redeem carries a new client_request_id, so two purchases are never taken as one
        // repeated request.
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
        // mallUserId gives the id of the user just registered, so the funds go to this session.
        fund(activity.mallUserId());
        click(activity, "生态");
        return activity;
    }

    /** From the explore tab: the catalogue, then the product's page. */
    static void openProduct(MainActivity activity, String product) {
        click(activity, "打开商城");
        waitUntil("catalogue", () -> showsText(activity, product));
        click(activity, product);
    }

    /** A buyer on the page of a product that a new shop publishes. */
    static MainActivity onProductPage(String shop, String product) throws Exception {
        String merchant = signUp(unique("shop"));
        openShop(merchant, shop);
        publish(merchant, product, "physical");
        MainActivity activity = buyer();
        openProduct(activity, product);
        return activity;
    }

    static View dialog() {
        // Callers must already have a dialog open; getLatestDialog also returns one that has since
        // been dismissed.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits for a dialog showing this text. */
    static void waitDialog(String text) {
        // isShowing is checked too, so an earlier dialog that has closed cannot satisfy the wait.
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
        // EditTexts are excluded because an input can hold the same text as a label; the input
        // must be the label's next sibling in the same parent.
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
        // Picks the item at this index from the list of the latest AlertDialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notice (AppNotice) on screen, or "". */
    static String notice() throws Exception {
        // AppNotice keeps its popup in a private static field, read here by reflection; the result
        // is "" when no popup exists.
        Field f = AppNotice.class.getDeclaredField("popup");
        f.setAccessible(true);
        PopupWindow popup = (PopupWindow) f.get(null);
        return popup == null ? "" : ((TextView) popup.getContentView()).getText().toString();
    }

    static void waitNotice(String text) throws Exception {
        String[] seen = {""};
        try {
            waitNotice(text, seen);
        } catch (AssertionError e) {
            // The failure message adds the notice actually on screen, so a wrong text is visible
            // in the report.
            throw new AssertionError(e.getMessage() + " (shown: " + notice() + ")");
        }
    }

    private static void waitNotice(String text, String[] seen) {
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
        // Takes the next started-for-result request and consumes it, so each answer handles
        // exactly one picker or scanner.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent photo() throws Exception {
        // The picker result points at a temporary file holding the test PNG.
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), PNG);
        return new Intent().setData(Uri.fromFile(file));
    }

    /** The home screen plus the pages open over it. */
    static int layers(MainActivity activity) {
        // The content view's first child holds the home screen plus one child per open page, so 1
        // means only home is left.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildCount();
    }

    static void back(MainActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- buying ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images for real, as the app's host does
    public void buyerPaysTracksReviewsAndAsksForAfterSale() throws Exception {
        String merchant = signUp(unique("shop"));
        openShop(merchant, "数码小店");
        // Red has stock 5 and blue stock 2, both at 67.
        int product = publish(merchant, "蓝牙耳机", "physical", new Object[]{"红色款", "67", 5, "红"}, new Object[]{"蓝色款", "67", 2, "蓝"});
        MainActivity activity = buyer();
        int me = activity.mallUserId();
        openProduct(activity, "蓝牙耳机");
        ViewGroup pages = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Native graphics mode makes the image decode for real, so showsPng can check the picture
        // on the top page.
        waitUntil("product picture", () -> showsPng(pages.getChildAt(pages.getChildCount() - 1)));
        click(activity, "选择规格 · 立即购买");
        // Choosing blue, raising the quantity to 2 and confirming gives "蓝色款 × 2".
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

        // The wrong password comes first and must raise its notice; the loop then repeats the
        // whole payment with the right one.
        for (String password : new String[]{"000000", "123456"}) {
            click(activity, "核对订单金额");
            waitDialog("确认支付 400.00 SPX001");
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            typeIn(dialog(), "输入 6 位数字支付密码", password);
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            if (password.equals("000000")) waitNotice("支付密码错误");
        }
        waitUntil("order", () -> showsText(activity, "待发货"));
        // 1000 funded minus the 400.00 SPX001 confirmed leaves 600.
        assertEquals(0, balance(me).compareTo(new BigDecimal(600)));
        JSONObject listed = ((JSONArray) call(merchant, "merchant.products", new JSONObject())).getJSONObject(0);
        // Blue is the second variant: 2 in stock minus 2 bought leaves 0.
        assertEquals(0, listed.getJSONArray("variants").getJSONObject(1).getInt("stock"));

        // The product page still thinks two are left: the stand-in refuses.
        back(activity);
        // The page was loaded before the sale, so it still offers the variant, and the server
        // refuses at checkout.
        click(activity, "选择规格 · 立即购买");
        click(activity, "核对订单金额");
        waitNotice("库存不足，当前库存 0 件");

        int order = ((JSONArray) call(merchant, "merchant.orders", new JSONObject())).getJSONObject(0).getInt("id");
        call(merchant, "merchant.order.ship", obj("order_id", order, "carrier", "顺丰", "tracking_number", "SF1"));
        back(activity);
        back(activity);
        back(activity);
        // Three backs close the checkout, product and catalogue pages, leaving only home.
        assertEquals(1, layers(activity));
        click(activity, "商城订单");
        waitUntil("orders", () -> showsText(activity, "待收货 · #" + order));
        click(activity, "查看订单详情");
        waitUntil("tracking", () -> showsText(activity, "顺丰 · SF1"));
        click(activity, "确认收货 / 交付完成");
        // Confirming receipt unlocks the review action.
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
        // The second after-sale type is chosen; the merchant detail later shows a reason
        // containing return and refund.
        chooseItem(1);
        fill(root(activity), "问题说明与退款原因", "左耳没有声音");
        click(activity, "＋ 批量选择手机图片");
        answer(activity, photo());
        waitUntil("proof uploaded", () -> showsText(activity, "图片 1"));
        click(activity, "提交售后申请");
        waitUntil("after-sale filed", () -> showsText(activity, "申请已提交"));

        // The operator approves a return with a return address, which enables the return-shipping
        // form.
        call(null, "mall_after_sale", obj("order_id", order, "decision", "return_approved", "return_address", "深圳退货仓"));
        click(activity, "刷新订单");
        waitUntil("return approved", () -> showsText(activity, "填写退货物流"));
        click(activity, "填写退货物流");
        fill(dialog(), "承运商", "顺丰");
        fill(dialog(), "退货单号", "SF2");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("return shipped", () -> showsText(activity, "退货物流：顺丰 SF2"));
        JSONObject detail = (JSONObject) call(merchant, "merchant.order.detail", obj("id", order));
        // Filing the return's carrier and tracking number moves the after-sale to return_shipped
        // on the server.
        assertEquals("return_shipped", detail.getString("after_sale_status"));
        assertTrue(detail.getString("after_sale_reason").contains("退货退款"));
    }

    // ---- selling ----

    @Test
    public void merchantAppliesPublishesFulfilsRedeemsAndSettles() throws Exception {
        MainActivity activity = launch().get();
        register(activity, unique("seller"), "secret1");
        waitUntil("tabs", () -> showsText(activity, "生态"));
        String token = ApiClient.token(activity);
        click(activity, "生态");
        click(activity, "商家中心");
        waitUntil("centre", () -> showsText(activity, "申请开店"));
        click(activity, "申请开店");
        String[][] form = {{"店铺名称 *", "山水茶舍"}, {"经营类目 *", "食品"}, {"联系人 *", "王五"},
                {"联系电话 *", "13700000000"}, {"详细地址（含楼层、门牌）", "杭州西湖路 8 号"}};
        // Each pair is a label and its value, filled into the input placed under that label.
        for (String[] f : form) fill(root(activity), f[0], f[1]);
        click(activity, "从手机上传资质图片");
        answer(activity, photo());
        waitUntil("qualification", () -> showsText(activity, "图片已上传"));
        click(activity, "从地图选择店铺位置");
        typeIn(dialog(), "纬度", "30.25");
        typeIn(dialog(), "经度", "120.15");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(showsText(activity, "已选择店铺位置 · 重新选择"));
        click(activity, "初级店铺 · 100,000 SPX001");
        // The second level option is chosen, which the server records as "gold".
        chooseItem(1);
        click(activity, "提交开店申请");
        waitUntil("pending", () -> showsText(activity, "开店申请审核中"));
        JSONObject applied = (JSONObject) call(token, "merchant.me", new JSONObject());
        assertEquals("gold", applied.getString("level"));
        // The latitude typed in the location dialog is stored as given.
        assertEquals("30.25", applied.getString("latitude"));
        assertEquals(1, applied.getJSONArray("qualification_images").length());

        call(null, "merchant_review", obj("user_id", activity.mallUserId()));
        back(activity);
        click(activity, "商家中心");
        waitUntil("approved", () -> showsText(activity, "商品管理"));
        click(activity, "店铺资料");
        fill(root(activity), "店铺名称 *", "山水茶舍 · 西湖店");
        click(activity, "保存店铺资料");
        // Saving the profile closes its page, leaving home and the merchant centre.
        waitUntil("profile saved", () -> textView(activity, "山水茶舍 · 西湖店") != null && layers(activity) == 2);
        click(activity, "商品管理");
        click(activity, "＋ 发布商品");
        fill(root(activity), "商品名称 *", "龙井礼盒");
        fill(root(activity), "商品简介 *", "明前龙井 250 克");
        fill(root(activity), "六位群号（可在群详情复制）", "TEA001");
        click(activity, "＋ 批量选择手机图片");
        answer(activity, photo());
        waitUntil("main image", () -> showsText(activity, "已完成 1 / 1 张；上传结束"));
        click(activity, "从手机上传视频");
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[4096]);
        answer(activity, new Intent().setData(Uri.fromFile(clip)));
        waitUntil("video", () -> showsText(activity, "视频已上传"));
        // Without a price or a variant the stand-in refuses the product.
        click(activity, "预览并发布");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitNotice("请填写商品价格（CNY）");
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        click(activity, "多规格商品");
        for (String[] v : new String[][]{{"红茶款", "88", "5", "红"}, {"绿茶款", "98", "3", "绿"}}) {
            click(activity, "＋ 添加规格组合");
            fill(dialog(), "规格名称 *", v[0]);
            fill(dialog(), "价格（CNY） *", v[1]);
            fill(dialog(), "库存 *", v[2]);
            fill(dialog(), "属性 1 名称（如颜色，选填）", "口味");
            fill(dialog(), "属性 1 值（如黑色）", v[3]);
            clickIn(dialog(), "保存规格");
        }
        click(activity, "预览并发布");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The listed stock is the sum of the variants: 5 + 3 = 8.
        waitUntil("published", () -> showsText(activity, "库存 8"));

        // An edit kept as a draft, restored from the drafts box and saved: still one product.
        click(activity, "编辑商品");
        fill(root(activity), "商品名称 *", "龙井礼盒 · 新版");
        click(activity, "保存草稿");
        // Saving the edit as a draft does not change the published product yet.
        waitNotice("草稿已保存，可在草稿箱继续编辑");
        back(activity);
        click(activity, "草稿箱");
        waitUntil("draft", () -> showsText(activity, "龙井礼盒 · 新版"));
        click(activity, "继续编辑");
        waitDialog("恢复草稿");
        // Restoring the draft brings back the edited name, which saving then writes over the
        // original product.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        click(activity, "保存修改");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("saved", () -> showsText(activity, "龙井礼盒 · 新版") && showsText(activity, "＋ 发布商品"));
        JSONArray mine = (JSONArray) call(token, "merchant.products", new JSONObject());
        // The draft was saved over the existing product instead of creating a new one.
        assertEquals(1, mine.length());
        assertEquals("龙井礼盒 · 新版", mine.getJSONObject(0).getString("name"));
        assertTrue(mine.getJSONObject(0).getString("video_url").endsWith(".mp4"));
        // The draft is deleted after saving, so the test polls until the drafts list is empty.
        waitUntil("draft deleted", () -> {
            try {
                return ((JSONArray) call(token, "merchant.drafts", new JSONObject())).length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        click(activity, "•••");
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The first item of the overflow menu opens the stock options, where item 0 is an
        // adjustment by a signed amount.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        chooseItem(0);
        fill(dialog(), "增加填正数，减少填负数", "4");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // 8 + 4 = 12.
        waitUntil("stock adjusted", () -> showsText(activity, "库存 12"));

        // A buyer's parcel order, shipped by the merchant.
        String buyer = signUp(unique("tea"));
        fund(userId(buyer));
        JSONObject product = ((JSONArray) call(token, "merchant.products", new JSONObject())).getJSONObject(0);
        int parcel = buy(buyer, product.getInt("id"), product.getJSONArray("variants").getJSONObject(0).getString("id"), address());
        back(activity);
        back(activity);
        // Two backs leave home and the merchant centre.
        assertEquals(2, layers(activity));
        click(activity, "商家订单");
        // Orders are listed by number and the product's current name.
        waitUntil("order listed", () -> showsText(activity, "#" + parcel + " · 龙井礼盒 · 新版"));
        click(activity, "处理订单");
        fill(dialog(), "承运商", "顺丰");
        fill(dialog(), "物流单号", "SF9");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("shipped", () -> showsText(activity, "发货物流：顺丰 SF9"));
        click(activity, "查看订单详情");
        waitUntil("detail", () -> showsText(activity, "商家已发货：顺丰 SF9"));
        back(activity);
        assertTrue(showsText(activity, "商家订单与售后"));
        back(activity);
        // Leaving the order list returns to the merchant centre.
        assertEquals(2, layers(activity));

        // A service order redeemed by scanning the buyer's code, then settled.
        int service = buy(buyer, publish(token, "茶艺体验", "local"), "default", null);
        String code = ((JSONObject) call(buyer, "order", obj("id", service))).getString("redeem_code");
        click(activity, "扫码核销");
        // The scanner's answer carries the buyer's redeem code under SCAN_RESULT.
        answer(activity, new Intent().putExtra("SCAN_RESULT", code));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The code is shown in groups of four, e.g. "ABCD1234" as "ABCD 1234".
        waitUntil("redeemed", () -> showsText(activity, "核销码 " + code.substring(0, 4) + " " + code.substring(4, 8)));
        back(activity);
        assertEquals("home and merchant centre", 2, layers(activity));
        click(activity, "结算记录");
        waitUntil("settlement", () -> showsText(activity, "待结算 · 订单 #" + service));
        // The fee is 0.6% of the 100.00 SPX001 order: 0.60.
        assertTrue(showsText(activity, "手续费 0.60（0.6%）"));
        back(activity);
        click(activity, "经营数据");
        // The dashboard counts both orders, with none left to ship or redeem.
        waitUntil("dashboard", () -> showsText(activity, "2 单 · ") && showsText(activity, "待发货 0 · 待核销 0"));
    }

    // ---- product page, storefront and navigation ----

    @Test
    public void productPageJoinsTheConsultationGroupAndContactsTheMerchant() throws Exception {
        MainActivity activity = onProductPage("茶叶铺", "龙井");
        waitUntil("group card", () -> showsText(activity, "龙井咨询群 · 购买前问一问"));
        click(activity, "加入");
        // Type 1 is the group chat; type 0 is the one-to-one chat with the merchant.
        waitUntil("group chat", () -> activity.openChat() != null && activity.openChat().type == 1);
        activity.onBackPressed();
        waitUntil("back on the product", () -> showsText(activity, "联系商家"));
        click(activity, "联系商家");
        waitUntil("merchant chat", () -> activity.openChat() != null && activity.openChat().type == 0);
    }

    @Test
    public void storefrontAndNavigationFallBackToTheWebMap() throws Exception {
        MainActivity activity = onProductPage("湖边书店", "旧书一本");
        click(activity, "店铺");
        waitUntil("storefront", () -> textView(activity, "北京市朝阳区 1 号  ·  导航到店") != null);
        click(activity, "北京市朝阳区 1 号  ·  导航到店");
        // Only one navigation choice, the web map, is offered here.
        assertEquals(1, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems().length);
        chooseItem(0);
        // The shop was stored as wgs84, and the link carries the converted point with longitude
        // before latitude.
        double[] gcj = MapNavigation.toGcj(39.9, 116.4, "wgs84");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("https://uri.amap.com/marker?position=" + gcj[1] + "," + gcj[0]));

        // Back from the storefront: the product page goes on with its history.
        back(activity);
        click(activity, "选择规格 · 立即购买");
        assertTrue(showsText(activity, "确认订单"));
        back(activity);
        assertTrue(showsText(activity, "选择规格 · 立即购买"));
        back(activity);
        assertTrue(showsText(activity, "旧书一本") && !showsText(activity, "选择规格 · 立即购买"));
    }

    // ---- rules ----

    @Test
    public void anUnconfirmedPaymentIsResolved() throws Exception {
        String merchant = signUp(unique("soft"));
        openShop(merchant, "软件铺");
        int product = publish(merchant, "激活码", "digital");
        MainActivity activity = buyer();
        String token = ApiClient.token(activity);
        // Pending payments live in preferences named by user id, under the key "pending".
        android.content.SharedPreferences prefs = activity.getSharedPreferences("mall-checkout-" + activity.mallUserId(), 0);
        // The app went away after sending this payment, before its answer.
        String quote = ((JSONObject) call(token, "checkout.quote", obj("product_id", product, "variant_id", "default", "quantity", 1))).getString("quote_id");
        JSONObject request = obj("quote_id", quote, "client_request_id", "0123456789abcdef0123456789abcdef");
        // The payment is made on the server with this request id, while the app only holds the
        // request in "pending", as if the answer never came.
        int order = ((JSONObject) call(token, "orders.redeem", new JSONObject(request.toString()).put("payment_password", "123456"))).getInt("order_id");
        // commit writes synchronously, so the app reads the pending request on its next check.
        prefs.edit().putString("pending", request.toString()).commit();
        click(activity, "商城订单");
        click(activity, "查询待确认支付结果");
        waitUntil("order found", () -> showsText(activity, "订单 #" + order));
        back(activity);
        click(activity, "商城订单");
        waitUntil("orders", () -> showsText(activity, "待交付 · #" + order));
        // Once resolved, the pending request is cleared and the query action disappears.
        assertTrue(!showsText(activity, "查询待确认支付结果"));

        // This one never reached the stand-in: nothing was charged and its quote can no longer pay.
        back(activity);
        quote = ((JSONObject) call(token, "checkout.quote", obj("product_id", product, "variant_id", "default", "quantity", 1))).getString("quote_id");
        request = obj("quote_id", quote, "client_request_id", "fedcba9876543210fedcba9876543210");
        // This request was never sent, so checking it finds no order.
        prefs.edit().putString("pending", request.toString()).commit();
        click(activity, "商城订单");
        click(activity, "查询待确认支付结果");
        waitNotice("上一笔未生成订单，也未扣款；请重新核对金额后支付");
        // After the check, that quote is void, so sending the same request now is refused.
        assertEquals("报价已失效，请重新核对订单金额", reply(token, "orders.redeem", request.put("payment_password", "123456")).getString("message"));
        // Only the first purchase was charged: 1000 - 100 = 900.
        assertEquals(0, balance(activity.mallUserId()).compareTo(new BigDecimal(900)));
    }

    @Test
    public void aPaymentCutOffInTransitIsResolvedBeforeTheNextOne() throws Exception {
        String merchant = signUp(unique("keys"));
        openShop(merchant, "钥匙铺");
        publish(merchant, "序列号", "digital");
        try (ChatsTest.Proxy proxy = new ChatsTest.Proxy()) {
            // All app traffic goes through the proxy, which the test can cut and restore.
            ApiClient.setBaseUrl(org.robolectric.RuntimeEnvironment.getApplication(), "https://127.0.0.1:" + proxy.port);
            MainActivity activity = buyer();
            openProduct(activity, "序列号");
            click(activity, "选择规格 · 立即购买");
            // The pay button is kept before clicking so the test can wait for it to be enabled
            // again.
            TextView pay = find(root(activity), TextView.class, v -> "核对订单金额".contentEquals(v.getText()));
            click(activity, "核对订单金额");
            waitDialog("确认支付 100.00 SPX001");
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            typeIn(dialog(), "输入 6 位数字支付密码", "123456");
            // The proxy goes down just before the payment is confirmed, so the request never
            // completes.
            proxy.down();
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            waitUntil("the payment cut off", pay::isEnabled);
            proxy.up();
            click(activity, "核对订单金额");
            waitDialog("确认支付 100.00 SPX001");
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            // Before the new payment, the cut-off one is resolved first and reported as neither
            // ordered nor charged.
            waitNotice("上一笔未生成订单，也未扣款；请重新核对金额后支付");
            // The balance is still the full 1000.
            assertEquals(0, balance(activity.mallUserId()).compareTo(new BigDecimal(1000)));
        }
    }

    @Test
    public void productVideoIsCachedAndAFailingReplayGivesUpAfterOneRetry() throws Exception {
        MainActivity activity = onProductPage("影像店", "胶片相机");
        click(activity, "观看商品视频");
        // The label shows that the video is served from the cache.
        waitDialog("已缓存 · 秒开");
        clickIn(dialog(), "关闭");
        click(activity, "观看商品视频");
        waitDialog("已缓存 · 秒开");
        android.app.Dialog player = ShadowDialog.getLatestDialog();
        android.media.MediaPlayer.OnErrorListener errors = shadowOf(find(dialog(), android.widget.VideoView.class, v -> true)).getOnErrorListener();
        // The first playback error is retried and the player stays open.
        errors.onError(null, 1, 0);
        assertTrue(player.isShowing());
        // A second error closes the player and shows the failure notice.
        errors.onError(null, 1, 0);
        assertTrue(!player.isShowing());
        waitNotice("视频加载失败，请稍后重试");
    }

    @Test
    public void staleProductAndStockVersionsAreRefused() throws Exception {
        MainActivity activity = launch().get();
        register(activity, unique("soap"), "secret1");
        waitUntil("tabs", () -> showsText(activity, "生态"));
        String token = ApiClient.token(activity);
        openShop(token, "皂坊");
        int id = publish(token, "手工皂", "physical");
        click(activity, "生态");
        click(activity, "商家中心");
        waitUntil("centre", () -> showsText(activity, "商品管理"));
        click(activity, "商品管理");
        waitUntil("list", () -> showsText(activity, "手工皂"));
        // Another device saves the product: this list's version is stale.
        call(token, "merchant.product.save", obj("id", id, "version", 1, "name", "手工皂", "description", "好物",
                "cny_price", "20", "images", new JSONArray().put(image()), "consultation_group_code", "ABC123"));
        click(activity, "编辑商品");
        click(activity, "保存修改");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The save is refused; the preview is then dismissed and the list is refreshed on return.
        waitNotice("商品已在别处修改，请刷新后重新编辑");
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        back(activity);
        // The refreshed list shows the price saved elsewhere.
        waitUntil("list again", () -> showsText(activity, "¥20.00 CNY"));
        // A sale changes the stock after the list was read.
        String buyer = signUp(unique("wash"));
        fund(userId(buyer));
        // The sale lowers the stock after the list was read, so the list's stock version is stale.
        buy(buyer, id, "default", address());
        click(activity, "•••");
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        chooseItem(0);
        fill(dialog(), "增加填正数，减少填负数", "5");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The stock adjustment is refused because the stock changed.
        waitNotice("库存已变化，请刷新商品列表后重试");
    }
}
