package com.belralix.chat;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class MallCommerce {
    interface JsonResult { void done(JSONObject value); }
    interface PageNumber { void accept(int page); }

    private final MainActivity activity;

    private long pageEpoch;

    static final class Buy {
        JSONObject product, sku, address, quote;
        int quantity = 1;
        String note = "";
        Buy(JSONObject product) {
            this.product = product;
            JSONArray skus = product.optJSONArray("variants");
            // With no variants, a default SKU is built from the product's own price and stock
            // fields. With one variant, that variant is used. With several, sku stays null until a
            // choice is made.
            if (skus == null || skus.length() == 0) {
                sku = new JSONObject();
                try {
                    sku.put("id", "default");
                    sku.put("name", "标准规格");
                    sku.put("price", product.optString("spx_price"));
                    sku.put("cny_price", product.optString("cny_price"));
                    sku.put("stock", product.optInt("stock"));
                } catch (Exception ignored) {}
            } else if (skus.length() == 1) sku = skus.optJSONObject(0);
        }
    }

    private SharedPreferences prefs() {
        return new MallSession(activity).payments;
    }

    private void pay(Buy buy, TextView button) {
        MallSession p = new MallSession(activity);
        // While an earlier payment is unresolved, a new one is never started. The earlier one is
        // resolved through recovery instead, so one quote cannot be paid twice.
        if (!p.payments.getString("pending", "").isEmpty()) {
            recoverPayment();
            return;
        }
        // Editing the spec, quantity or address, or a failed payment, sets the quote to null, so
        // only a current quote can be paid.
        if (buy.quote == null) { toast("请重新核对订单金额"); return; }
        promptPayPassword(MallMoney.show(buy.quote.optString("total_spx")), password ->
                submitPay(buy, button, password));
    }

    private interface PasswordDone { void done(String password); }

    private void promptPayPassword(String amount, PasswordDone done) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(text("支付金额  " + amount + " SPX001", 13, MallUi.SECONDARY));
        EditText password = new EditText(activity); password.setSingleLine(true);
        password.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        password.setHint("输入 6 位数字支付密码"); box.addView(password);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("支付验证").setView(box).setNegativeButton("取消", null)
                .setPositiveButton("确认支付", null).create();
        // The click handler is replaced after the dialog is shown, because the default positive
        // button would close the dialog even when the input is invalid.
        dialog.setOnShowListener(dlg -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = password.getText().toString().trim();
            // Exactly six digits are accepted, after surrounding whitespace is trimmed.
            if (!value.matches("[0-9]{6}")) { password.setError("请输入 6 位数字支付密码"); return; }
            dialog.dismiss(); done.done(value);
        }));
        dialog.show();
    }

    private void submitPay(Buy b, TextView button, String password) {
        MallSession p = new MallSession(activity);
        // The page epoch is captured now so that callbacks arriving after the user has navigated
        // away do not touch views that are gone.
        long epoch = pageEpoch;
        JSONObject body = obj("quote_id", str(b.quote, "quote_id"),
                "client_request_id", UUID.randomUUID().toString().replace("-", ""));
        String encoded = body.toString();
        // Re-parsing the encoded text gives the outgoing body its own object, so adding the
        // password leaves the stored string without it.
        try { body = new JSONObject(encoded); body.put("payment_password", password); }
        catch (Exception e) { toast("支付参数异常，请重试"); return; }
        // The stored pending request does not contain the payment password.
        if (!p.payments.edit().putString("pending", encoded).commit()) {
            toast("无法保存支付请求，请重试"); return;
        }
        button.setEnabled(false);
        ApiClient.post(activity, "orders.redeem", body, new ApiClient.Callback() {
            @Override
            public void onSuccess(Object value) {
                if (value instanceof JSONObject && ((JSONObject) value).optInt("order_id") > 0) {
                    // A confirmed order clears the pending record even if the page has changed, so
                    // recovery is not offered for a payment that already succeeded.
                    p.clearPayment(encoded);
                    if (!pageValid(p, epoch)) return;
                    button.setEnabled(true);
                    replace(() -> orderPage(((JSONObject) value).optInt("order_id")));
                    return;
                }
                // A reply without a positive order_id counts as a failure with this message.
                onError("支付结果待确认");
            }
            @Override
            public void onError(String message) {
                // If the page has changed, the pending record is left stored, and a later visit
                // offers recovery for it.
                if (!pageValid(p, epoch)) return;
                button.setEnabled(true);
                p.clearPayment(encoded);
                // Clearing the quote forces a new quote before the next attempt.
                b.quote = null;
                toast(message);
            }
        });
    }

    private void recoverPayment() {
        MallSession p = new MallSession(activity);
        long epoch = pageEpoch;
        String raw = p.payments.getString("pending", "");
        try {
            // An empty record parses as an empty object, and the missing quote_id then ends
            // recovery without a request.
            JSONObject body = new JSONObject(raw.isEmpty() ? "{}" : raw);
            if (str(body, "quote_id").isEmpty()) return;
            ApiClient.post(activity, "checkout.resolve", body, new ApiClient.Callback() {
                public void onSuccess(Object value) {
                    if (!(value instanceof JSONObject)) return;
                    JSONObject data = (JSONObject) value;
                    // Unless the server reports the order as found or voided, the pending record
                    // is kept, so the user can ask again later.
                    if (!data.optBoolean("found") && !data.optBoolean("voided")) return;
                    p.clearPayment(raw);
                    if (!pageValid(p, epoch)) return;
                    if (data.optBoolean("found"))
                        replace(() -> orderPage(data.optInt("order_id")));
                    else toast("上一笔未生成订单，也未扣款；请重新核对金额后支付");
                }
                public void onError(String message) { if (pageValid(p, epoch)) toast(message); }
            });
        } catch (Exception e) {
            if (pageValid(p, epoch)) toast("支付记录无法读取，请先到订单中心核对");
        }
    }

    private void checkoutPage(Buy b) {
        LinearLayout page = page("确认订单");
        LinearLayout card = card(page); card.addView(title(str(b.product, "name")));
        card.addView(text(str(b.sku, "name") + " × " + b.quantity, 15, MallUi.INK));
        MallSession p = new MallSession(activity);
        long epoch = pageEpoch;
        action(card, "修改规格与数量", () -> skuSheet(b, () -> {
            // A new spec or quantity invalidates the quote, and the page is rebuilt from the same
            // Buy.
            b.quote = null; replace(() -> checkoutPage(b)); }), false);
        if (str(b.product, "product_type").equals("physical")) {
            action(page, b.address == null ? "选择收货地址  ›" : addressText(b.address) + "  ›",
                () -> addresses(address -> { b.address = address; b.quote = null; replace(() -> checkoutPage(b)); }), false);
        } else {
            JSONObject shop = b.product.optJSONObject("shop");
            if (shop != null && str(b.product, "product_type").equals("local"))
                page.addView(text("使用门店：" + str(shop, "name") + "\n" + str(shop, "address"), 14, MallUi.INK));
        }
        EditText note = field(page, "买家留言（选填）", b.note, true);
        note.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Keeping the note in step with every keystroke lets it survive the page rebuilds
            // triggered by spec or address changes.
            public void onTextChanged(CharSequence s, int start, int before, int count) { b.note = s.toString(); }
            public void afterTextChanged(Editable s) {}
        });
        TextView quote = text("确认前会重新核对价格、运费及库存", 14, MallUi.SECONDARY);
        page.addView(quote);
        LinearLayout notice = card(page);
        notice.addView(text("请核对商品规格和交付说明。支付后 SPX 先由平台保留，订单完成且售后期结束后结算给商家。", 13, MallUi.SECONDARY));
        TextView pay = action(page, "核对订单金额", () -> {}, true);
        pay.setOnClickListener(v -> {
            b.note = note.getText().toString().trim();
            if (str(b.product, "product_type").equals("physical") && b.address == null) {
                toast("请选择收货地址"); return;
            }
            // Digital and local products send address_id 0.
            post("checkout.quote", obj("product_id", b.product.optInt("id"),
                    "variant_id", str(b.sku, "id"), "quantity", b.quantity,
                    "address_id", b.address == null ? 0 : b.address.optInt("id"),
                    "buyer_note", b.note), pay, o -> {
                if (!(o instanceof JSONObject)) return;
                b.quote = (JSONObject) o;
                String cny = b.quote.optString("subtotal_cny", "");
                JSONObject pricing = b.quote.optJSONObject("pricing");
                String rate = pricing == null ? "" : "\n\n换算行情：1 USD = " + str(pricing, "usd_cny")
                        + " CNY；1 SPX001 = $" + str(pricing, "spx_usd")
                        + "\n报价有效 10 分钟，已锁定此行情";
                quote.setText((cny.isEmpty()
                                ? "商品金额 " + MallMoney.show(b.quote.optString("subtotal")) + " SPX001"
                                : "商品金额 ¥" + MallMoney.show(cny) + "（约需 "
                                        + MallMoney.show(b.quote.optString("subtotal")) + " SPX001）")
                        + "\n运费 " + MallMoney.show(b.quote.optString("shipping_fee"))
                        + " SPX001\n应付 " + MallMoney.show(b.quote.optString("total_spx"))
                        + " SPX001\n余额 " + MallMoney.show(b.quote.optString("balance")) + " SPX001" + rate);
                new AlertDialog.Builder(activity).setTitle("确认支付 " + MallMoney.show(b.quote.optString("total_spx")) + " SPX001")
                    .setMessage(str(b.quote.optJSONObject("snapshot"), "name") + "\n"
                            + str(b.quote, "variant_name") + " × " + b.quote.optInt("quantity") + "\n"
                            + (b.quote.optJSONObject("address") == null ? ""
                               : addressText(b.quote.optJSONObject("address"))) + "\n请确认金额、规格及地址无误。")
                    .setNegativeButton("返回检查", null).setPositiveButton("确认支付", (d, w) -> {
                        // Confirming from a dialog left over from an older page does nothing.
                        if (pageValid(p, epoch)) pay(b, pay);
                    }).show();
            });
        });
        // The recovery entry appears only while a pending payment is stored.
        if (!prefs().getString("pending", "").isEmpty())
            action(page, "查询上一笔支付结果", this::recoverPayment, false);
    }

    void addresses(JsonResult picked) { show(() -> addressPage(picked)); }

    private void addressPage(JsonResult picked) {
        LinearLayout page = page(picked == null ? "收货地址" : "选择收货地址");
        action(page, "＋ 新增收货地址", () -> addressForm(null, picked), true);
        get("wallet.address", null, o -> {
            if (!(o instanceof JSONArray)) return;
            JSONArray addresses = (JSONArray) o;
            if (addresses.length() == 0)
                page.addView(text("还没有地址，添加后即可下单", 14, MallUi.SECONDARY));
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.optJSONObject(i);
                LinearLayout card = card(page);
                card.addView(text(addressText(address) + (address.optInt("is_default") == 1 ? "\n默认地址" : ""), 15, MallUi.INK));
                if (picked != null)
                    action(card, "使用此地址", () -> { back(); picked.done(address); }, true);
                action(card, "编辑地址", () -> addressForm(address, picked), false);
                if (address.optInt("is_default") != 1)
                    action(card, "设为默认", () -> post("wallet.address.default",
                            obj("id", address.optInt("id")), null, ignored -> replace(() -> addressPage(picked))), false);
                action(card, "删除地址", () -> new AlertDialog.Builder(activity)
                        .setMessage("删除这条收货地址？").setNegativeButton("保留", null)
                        .setPositiveButton("删除", (d, w) -> post("wallet.address.delete",
                                obj("id", address.optInt("id")), null, ignored -> replace(() -> addressPage(picked)))).show(), false);
            }
        });
    }

    private void addressForm(JSONObject old, JsonResult picked) {
        show(() -> {
            LinearLayout page = page(old == null ? "新增地址" : "编辑地址");
            String[] keys={"name","phone","province","city","district","detail"};
            String[] labels={"收货人","联系电话","省 / 自治区 / 直辖市","城市","区 / 县","街道、楼栋、门牌号"};
            Map<String,EditText> inputs=new HashMap<>();
            for(int i=0;i<keys.length;i++){
                EditText input=field(page,labels[i],str(old,keys[i]),i==keys.length-1);
                if(i==1) input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                inputs.put(keys[i],input);
            }
            Switch defaultSwitch=new Switch(activity); defaultSwitch.setText("设为默认地址");
            // A new address defaults to on. An existing one keeps its current default flag.
            defaultSwitch.setChecked(old == null || old.optInt("is_default") == 1); page.addView(defaultSwitch);
            TextView save = action(page, "保存并使用", () -> {}, true);
            save.setOnClickListener(v -> {
                JSONObject body=obj("id",old==null?0:old.optInt("id"),"is_default",defaultSwitch.isChecked());
                for(String k:keys){
                    String value=inputs.get(k).getText().toString().trim();
                    // A single blank field aborts the save, and nothing is sent.
                    if(value.isEmpty()){toast("请完整填写收货信息");return;}
                    try{body.put(k,value);}catch(Exception ignored){}
                }
                post(old==null?"wallet.address.save":"wallet.address.update",body,save,o->{
                    if(old==null&&o instanceof JSONObject){
                        // When saving a new address, the id from the response is copied into the
                        // body, so a picker receives an address it can send as address_id.
                        try{body.put("id",((JSONObject)o).optInt("id"));}catch(Exception ignored){}
                    }
                    back();
                    // When picking, a second back() also closes the list that opened this form.
                    if(picked!=null){back();picked.done(body);} else replace(()->addressPage(null));
                });
            });
        });
    }
    void orders() { show(() -> orderList("all", 1)); }
    private void orderList(String current, int page) {
        LinearLayout content = page("我的订单");
        HorizontalScrollView tabs = new HorizontalScrollView(activity); LinearLayout row = row();
        String[] labels = {"全部", "待发货 / 交付", "待收货", "待使用", "已完成", "售后"};
        String[] values = {"all", "pending", "shipped", "local", "delivered", "after_sale"};
        for (int i = 0; i < labels.length; i++) {
            String value = values[i]; LinearLayout tab = col(); row.addView(tab, new LinearLayout.LayoutParams(dp(120), -2));
            action(tab, labels[i], () -> replace(() -> orderList(value, 1)), current.equals(value));
        }
        tabs.addView(row); content.addView(tabs);
        if (!prefs().getString("pending", "").isEmpty())
            action(content, "查询待确认支付结果", this::recoverPayment, false);
        get("orders", args("status", current, "page", "" + page, "page_size", "20"), o -> {
            if (!(o instanceof JSONArray)) return;
            JSONArray list = (JSONArray) o;
            if (list.length() == 0) content.addView(text("暂无此类订单", 14, MallUi.SECONDARY));
            for (int i = 0; i < list.length(); i++) {
                JSONObject order = list.optJSONObject(i); LinearLayout card = card(content);
                card.addView(text(status(order) + " · #" + order.optInt("id"), 13, MallUi.PRIMARY));
                LinearLayout item = row(); ImageView thumb = new ImageView(activity);
                item.addView(thumb, new LinearLayout.LayoutParams(dp(76), dp(76))); MallImages.bind(thumb, str(order, "image_url"), false);
                LinearLayout details = col(); details.setPadding(dp(12), 0, 0, 0);
                details.addView(text(str(order, "name"), 16, MallUi.INK));
                details.addView(text(str(order, "variant_name") + " × " + order.optInt("quantity"), 12, MallUi.SECONDARY));
                details.addView(text(MallMoney.show(str(order, "total_spx")) + " SPX001", 17, MallUi.PRIMARY));
                item.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
                card.addView(item); action(card, "查看订单详情", () -> order(order.optInt("id")), false);
            }
            // The page size here must match the page_size sent in the request, or the next-page
            // test will be wrong.
            pagination(content, page, list.length(), 20, p -> replace(() -> orderList(current, p)));
        });
    }

    private void pagination(LinearLayout content, int page, int returned, int size, PageNumber open) {
        content.addView(text("第 " + page + " 页", 12, MallUi.SECONDARY));
        if (page > 1) action(content, "上一页", () -> open.accept(page - 1), false);
        // A full page is taken to mean more may follow. With size 20, 20 rows on page 3 offers
        // page 4, and 7 rows does not. An exact multiple leads to one empty last page.
        if (returned == size) action(content, "下一页", () -> open.accept(page + 1), false);
    }

    void order(int id) { show(() -> orderPage(id)); }
}
