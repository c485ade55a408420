package com.belralix.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

final class MallCommerce {
    interface Value<T> { void accept(T value); }
    interface PageNumber { void accept(int page); }
    interface Pick { void selected(Uri uri); }
    interface JsonResult { void done(JSONObject value); }
    private interface PasswordDone { void done(String payToken); }

    /** Holds one purchase in progress: product, chosen variant, quote, address, quantity and note. */
    static final class Buy {
        JSONObject product;
        JSONObject sku;
        JSONObject quote;
        JSONObject address;
        int quantity = 1;
        String note = "";
        /**
         * When the product has no variants, a single default SKU is built from the product-level
         * price, CNY price and stock, so checkout always has a SKU. A single variant is
         * preselected. With two or more, sku stays null until one is chosen.
         */
        Buy(JSONObject product) {
            this.product = product;
            JSONArray variants = product.optJSONArray("variants");
            if (variants == null || variants.length() == 0) {
                sku = new JSONObject();
                try {
                    sku.put("id", "default");
                    sku.put("name", "标准规格");
                    sku.put("price", product.optString("spx_price"));
                    sku.put("cny_price", product.optString("cny_price"));
                    sku.put("stock", product.optInt("stock"));
                } catch (Exception ignored) {

                }
            } else if (variants.length() == 1) sku = variants.optJSONObject(0);
        }
    }

    private final MainActivity activity;
    // ----- 商家端：结算与核销 ------------------------------------------------

    /**
     * Renders the merchant's settlement records: gross amount, fee with its rate, and net amount.
     */
    private void renderSettlements(LinearLayout box, Object response) {
        // Any non-array response counts as a failure. Only a retry action is shown and nothing
        // else is rendered.
        if (!(response instanceof JSONArray)) {
            action(box, "读取失败，点击重试", this::reloadMerchantSettlements, false);
            return;
        }
        JSONArray settlements = (JSONArray) response;
        // The placeholder appears only for an empty list, and the loop then adds nothing. Entries
        // that are not objects are skipped without a placeholder.
        if (settlements.length() == 0) {
            box.addView(text("还没有结算记录", 14, MallUi.SECONDARY));
        }
        for (int i = 0; i < settlements.length(); i++) {
            JSONObject settlement = settlements.optJSONObject(i);
            if (settlement == null) continue;
            LinearLayout card = card(box);
            final String state = str(settlement, "state");
            // Only "settled" counts as paid out. Every other state, unknown ones included, is
            // shown as pending settlement.
            card.addView(text(("settled".equals(state) ? "已到账" : "待结算") + " · 订单 #" + settlement.optInt("order_id"),
                    13, "settled".equals(state) ? MallUi.SUCCESS : MallUi.WARN));
            card.addView(text(str(settlement, "product_name"), 16, MallUi.INK));
            // fee_rate is a fraction that is shown as a percent. For example, 0.006 × 100 = 0.600,
            // which strips to "0.6%". A rate of 1 gives 100.00, which strips to 1E+2, so
            // toPlainString is needed to print "100". A missing fee_rate shows "0%". A value that
            // is not a decimal string makes BigDecimal throw NumberFormatException.
            card.addView(text("商品金额 " + MallMoney.show(settlement.optString("gross"))
                    + "\n手续费 " + MallMoney.show(settlement.optString("fee")) + "（"
                    + new BigDecimal(settlement.optString("fee_rate", "0")).multiply(new BigDecimal("100"))
                    .stripTrailingZeros().toPlainString() + "%）\n净额 " + MallMoney.show(settlement.optString("net"))
                    + " SPX001", 14, MallUi.INK));
            card.addView(text(("settled".equals(state) ? "到账时间 " : "预计结算 ") + str(settlement, "time"),
                    12, MallUi.SECONDARY));
        }
    }

    // ----- 商家端：核销 -------------------------------------------------------

    void merchantRedemptions() { show(this::loadRedemptions); }

    private void loadRedemptions() {
        final LinearLayout box = page("核销记录");
        get("merchant.redemptions", null, data -> renderRedemptions(box, data),
                this::toast);
    }

    private void retryRedemptions() { replace(this::merchantRedemptions); }

    private void renderRedemptions(LinearLayout box, Object response) {
        if (!(response instanceof JSONArray)) {
            action(box, "读取失败，点击重试", this::retryRedemptions, false);
            return;
        }
        JSONArray redemptions = (JSONArray) response;
        if (redemptions.length() == 0) box.addView(text("还没有核销记录", 14, MallUi.SECONDARY));
        for (int i = 0; i < redemptions.length(); i++) {
            JSONObject item = redemptions.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = card(box);
            card.addView(text(str(item, "received_at") + " · 订单 #" + item.optInt("order_id"), 12,
                    MallUi.SECONDARY));
            card.addView(title(str(item, "product_name")));
            card.addView(text("核销码 " + groupDigits(str(item, "redeem_code")) + "\n买家 "
                    + str(item, "buyer") + "\n金额 " + MallMoney.show(item.optString("total_spx")) + " SPX001", 14, MallUi.INK));
            card.addView(text("settled".equals(str(item, "settlement_status")) ? "已结算" : "待结算", 12,
                    "settled".equals(str(item, "settlement_status")) ? MallUi.SUCCESS : MallUi.WARN));
        }
    }

    /** Opens the QR scanner to read a redemption code. */
    void scanRedeem() {
        try {
            // The scan result comes back through the activity's onActivityResult under this
            // request code, so both places must use the same number.
            activity.startActivityForResult(new Intent(activity, QrScanActivity.class), 23072);
        } catch (Exception e) {
            toast("无法打开扫码，请手动输入");
        }
    }

    /** Confirms before local redemption because this marks the order completed and starts settlement. */
    private void confirmRedeem(String code) {
        // The code must be exactly 16 ASCII digits. Null, spaces and the grouped display form are
        // all rejected, so any formatting must be removed before this call.
        if (code == null || !code.matches("[0-9]{16}")) {
            toast("这不是有效的 16 位核销码");
            return;
        }
        new AlertDialog.Builder(activity).setTitle("确认核销")
                .setMessage("核销码 " + groupDigits(code) + "\n核销后订单完成，次日自动结算。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认核销", (d, w) -> post("merchant.order.redeem",
                        obj("order_id", 0, "redeem_code", code), null, data -> {
                    toast("核销成功，次日结算");
                    replace(this::merchantRedemptions);
                })).show();
    }

    // ----- 商家端：订单与售后 -------------------------------------------------

    void merchantOrders() { show(() -> merchantOrderList(1)); }

    private void merchantOrderList(int page) {
        final LinearLayout box = page("商家订单与售后");
        get("merchant.orders", args("page", "" + page, "page_size", "20"), data -> {
            if (!(data instanceof JSONArray)) {
                return;
            }
            JSONArray orders = (JSONArray) data;
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.optJSONObject(i);
                LinearLayout card = card(box);
                card.addView(title("#" + order.optInt("id") + " · " + str(order, "product_name")));
                String buyerName = str(order, "buyer_nickname");
                // The nickname is preferred and the username is the fallback. The username is
                // added in parentheses only when it exists and differs from the name already
                // shown.
                if (buyerName.isEmpty()) buyerName = str(order, "buyer_username");
                if (!buyerName.isEmpty()) {
                    card.addView(text("买家：" + buyerName
                            + (!str(order, "buyer_username").isEmpty()
                            && !buyerName.equals(str(order, "buyer_username"))
                            ? "（" + str(order, "buyer_username") + "）" : ""),
                            14, MallUi.INK));
                }
                // Only "settled" and "refunded" have their own labels. Any other settlement_status
                // is shown as pending.
                card.addView(text(status(order) + " · " + str(order, "variant_name") + " × "
                        + order.optInt("quantity") + "\n" + MallMoney.show(str(order, "total_spx"))
                        + " SPX001 · " + (str(order, "settlement_status").equals("settled")
                        ? "已结算" : str(order, "settlement_status").equals("refunded")
                        ? "已退款" : "待结算"), 14, MallUi.INK));
                card.addView(text("结算手续费："
                        + MallMoney.show(str(order, "settlement_fee")) + " SPX001\n"
                        + (str(order, "settlement_status").equals("settled") ? "已到账：" : "预计净额（退款后不结算）：")
                        + MallMoney.show(str(order, "merchant_net_amount").isEmpty()
                        ? str(order, "total_spx") : str(order, "merchant_net_amount")) + " SPX001",
                        13, MallUi.SECONDARY));
                JSONObject address = order.optJSONObject("address");
                if (address != null) card.addView(text(addressText(address), 13, MallUi.SECONDARY));
                if (!str(order, "buyer_note").isEmpty()) {
                    card.addView(text("买家留言：" + str(order, "buyer_note"), 14, MallUi.INK));
                }

                if (!str(order, "tracking_number").isEmpty()) {
                    card.addView(text("发货物流：" + str(order, "carrier") + " "
                            + str(order, "tracking_number"), 13, MallUi.SECONDARY));
                }
                if (!str(order, "fulfillment_note").isEmpty()) {
                    card.addView(text("交付内容：" + str(order, "fulfillment_note"), 13, MallUi.SECONDARY));
                }
                final String afterSale = str(order, "after_sale_status");
                // While an after-sale request is open or a return is approved or shipped,
                // fulfillment is withheld and only a reply is offered. Other non-"none" after-sale
                // states still allow processing of a pending order.
                final boolean deliveryLocked = afterSale.equals("requested")
                        || afterSale.equals("return_approved") || afterSale.equals("return_shipped");
                if (!afterSale.equals("none")) {
                    card.addView(text("售后：" + str(order, "after_sale_reason") + "\n"
                            + str(order, "after_sale_reply"), 14, MallUi.PRIMARY));
                    if (!str(order, "return_tracking").isEmpty()) {
                        card.addView(text("退货单号：" + str(order, "return_carrier") + " "
                                + str(order, "return_tracking"), 13, MallUi.INK));
                    }
                }
                if (!str(order, "merchant_service_reply").isEmpty()) {
                    card.addView(text("商家回复：" + str(order, "merchant_service_reply"), 14,
                            MallUi.INK));
                }
                if (deliveryLocked) {
                    card.addView(text("售后处理中，暂停履约与结算。请及时回复买家，退款由平台审核。",
                            13, MallUi.SECONDARY));
                    action(card, "回复售后问题", () -> replyAfterSale(order, page), false);
                } else if (str(order, "status").equals("pending")) {
                    action(card, "处理订单", () -> fulfill(order, page), true);
                }
                action(card, "查看订单详情", () -> merchantOrderDetail(order.optInt("id")), false);
            }

            // The placeholder is added after the loop. pagination gets this page's item count and
            // the page size, so it can tell whether a next page exists.
            if (orders.length() == 0) box.addView(text("暂无订单", 14, MallUi.SECONDARY));
            pagination(box, page, orders.length(), 20,
                    nextPage -> replace(() -> merchantOrderList(nextPage)));
        });
    }

    /** Loads one order with its event history from the server. */
    private void merchantOrderDetail(int orderId) {
        LinearLayout box = page("订单详情");
        TextView loading = text("正在读取订单…", 13, MallUi.SECONDARY);
        box.addView(loading);
        get("merchant.order.detail", args("id", "" + orderId), data -> {
            // The loading text is removed on both the success path and the error path, so it never
            // stays next to the result.
            box.removeView(loading);
            if (!(data instanceof JSONObject)) {
                action(box, "订单读取失败，点击重试",
                        () -> replace(() -> merchantOrderDetail(orderId)), false);
                return;
            }
            JSONObject order = (JSONObject) data;
            LinearLayout card = card(box);
            card.addView(title("#" + order.optInt("id") + " · " + str(order, "product_name")));
            String buyer = str(order, "buyer_nickname");
            if (buyer.isEmpty()) buyer = str(order, "buyer_username");
            if (!buyer.isEmpty()) {
                card.addView(text("买家：" + buyer
                        + (!str(order, "buyer_username").isEmpty()
                        && !buyer.equals(str(order, "buyer_username"))
                        ? "（" + str(order, "buyer_username") + "）" : ""), 15, MallUi.INK));
            }
            card.addView(text(status(order) + " · " + str(order, "variant_name") + " × "
                    + order.optInt("quantity"), 14, MallUi.INK));
            card.addView(text("商品金额 " + MallMoney.show(str(order, "total_spx"))
                    + " SPX001", 13, MallUi.SECONDARY));
            card.addView(text("结算手续费："
                    + MallMoney.show(str(order, "settlement_fee")) + " SPX001\n"
                    + (str(order, "settlement_status").equals("settled") ? "已到账：" : "预计净额（退款后不结算）：")
                    + MallMoney.show(str(order, "merchant_net_amount").isEmpty()
                    ? str(order, "total_spx") : str(order, "merchant_net_amount")) + " SPX001",
                    13, MallUi.SECONDARY));

            JSONObject address = order.optJSONObject("address");
            if (address != null) card.addView(text("收货信息\n" + addressText(address), 13, MallUi.SECONDARY));
            if (!str(order, "buyer_note").isEmpty()) {
                card.addView(text("买家留言：" + str(order, "buyer_note"), 13, MallUi.INK));
            }
            if (!str(order, "carrier").isEmpty() || !str(order, "tracking_number").isEmpty()) {
                card.addView(text("物流：" + str(order, "carrier") + " "
                        + str(order, "tracking_number"), 13, MallUi.INK));
            }
            if (!str(order, "fulfillment_note").isEmpty()) {
                card.addView(text("交付内容：" + str(order, "fulfillment_note"), 13, MallUi.INK));
            }
            if (!str(order, "after_sale_status").equals("none")) {
                card.addView(text("售后：" + str(order, "after_sale_reason") + "\n"
                        + str(order, "after_sale_reply"), 13, MallUi.PRIMARY));
            }
            if (!str(order, "return_tracking").isEmpty()) {
                card.addView(text("退货单号：" + str(order, "return_carrier") + " "
                        + str(order, "return_tracking"), 13, MallUi.INK));
            }
            if (!str(order, "merchant_service_reply").isEmpty()) {
                card.addView(text("商家回复：" + str(order, "merchant_service_reply"), 13, MallUi.INK));
            }

            JSONArray events = order.optJSONArray("events");
            if (events != null && events.length() > 0) {
                StringBuilder timeline = new StringBuilder("订单进度");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    if (event == null) continue;
                    timeline.append("\n· ").append(str(event, "created_at"))
                            .append("  ").append(str(event, "message"));
                }
                card.addView(text(timeline.toString(), 12, MallUi.SECONDARY));
            }
            if (str(order, "status").equals("pending")) {
                // The detail view does not know which list page it came from, so processing
                // returns to page 1.
                action(card, "去处理这个订单", () -> fulfill(order, 1), true);
                // A refund is offered only for pending orders that are not local. Local orders are
                // settled through redemption instead.
                if (!str(order, "order_type").equals("local")) {
                    inlineAction(card, "同意退款", () -> confirm("退款给买家？\n\n订单 #"
                                    + order.optInt("id") + "\n金额 "
                                    + MallMoney.show(str(order, "total_spx")) + " SPX001\n\n"
                                    + "款项立即退回买家余额，库存同步回补。", () -> post(
                                    "merchant.order.refund",
                                    obj("order_id", order.optInt("id")), null, result -> {
                                        toast("已退款给买家");
                                        // After a refund, the list reloads from page 1 so the
                                        // changed order shows its new state.
                                        replace(() -> merchantOrderList(1));
                                    })),
                            false);
                }
            }
        }, error -> {
            box.removeView(loading);
            box.addView(text(error, 13, MallUi.SECONDARY));
        });
    }

    /** Lets the merchant send a reply to the buyer's after-sale request. */
    private void replyAfterSale(JSONObject order, int returnPage) {
        LinearLayout form = col();
        form.setPadding(dp(16), dp(14), dp(16), dp(14));
        EditText reply = field(form, "给买家的处理说明（不超过 1000 字）",
                str(order, "merchant_service_reply"), true);
        // The filter enforces the 1000-character limit stated in the hint.
        reply.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("回复售后 #" + order.optInt("id")).setView(form)
                .setNegativeButton("返回", null).setPositiveButton("发送回复", null).create();
        // The click listener is attached after the dialog is shown so that empty input can keep
        // the dialog open. A listener passed to setPositiveButton would always dismiss it, and the
        // button does not exist before show().
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    // Input is trimmed, so whitespace alone counts as empty.
                    String text = reply.getText().toString().trim();
                    if (text.isEmpty()) {
                        reply.setError("请填写回复内容");
                        return;
                    }
                    post("merchant.order.reply", obj("order_id", order.optInt("id"),
                            "reply", text), dialog.getButton(AlertDialog.BUTTON_POSITIVE), data -> {
                        // The dialog closes and the list reloads only after a successful post, at
                        // the page the merchant came from.
                        dialog.dismiss();
                        replace(() -> merchantOrderList(returnPage));
                    });
                }));
        dialog.show();
    }

    private void fulfill(JSONObject order, int returnPage) {
        final String type = str(order, "order_type");
        LinearLayout form = col();
        form.setPadding(dp(16), dp(12), dp(16), dp(12));
        // order_type decides the form. "physical" asks for a carrier plus a tracking number,
        // "local" asks for the buyer's redemption code, and any other type asks for a delivery
        // note. The last argument is true only for "digital".
        final EditText primary = field(form, type.equals("physical") ? "承运商" : type.equals("local") ? "买家出示的核销码" : "交付内容 / 领取说明", "", type.equals("digital"));
        final EditText tracking = type.equals("physical") ? field(form, "物流单号", "", false) : null;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("处理订单 #" + order.optInt("id")).setView(form)
                .setNegativeButton("返回", null).setPositiveButton("确认处理", null).create();
        // As in replyAfterSale, the listener is set on show so the dialog stays open until the
        // post succeeds.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The parameter key chosen here and the endpoint chosen in post() use the same type
            // tests and must stay in step. An unknown type goes to fulfillment_note with
            // merchant.order.deliver.
            JSONObject params = obj("order_id", order.optInt("id"), type.equals("physical") ? "carrier" : type.equals("local") ? "redeem_code" : "fulfillment_note", primary.getText().toString().trim());
            // tracking exists only for physical orders, so only they send tracking_number.
            if (tracking != null) try { params.put("tracking_number", tracking.getText().toString().trim()); } catch (Exception ignored) { }
            post(type.equals("physical") ? "merchant.order.ship" : type.equals("local") ? "merchant.order.redeem" : "merchant.order.deliver", params, dialog.getButton(AlertDialog.BUTTON_POSITIVE), data -> {
                dialog.dismiss(); replace(() -> merchantOrderList(returnPage));
            });
        }));
        dialog.show();
    }

}
