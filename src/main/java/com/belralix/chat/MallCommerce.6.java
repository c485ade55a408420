package com.belralix.chat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MallCommerce {
    private boolean batchFailed;
    private boolean imageUploading;
    private final MainActivity a;

    private void orderPage(int id) {
        LinearLayout l = page("订单详情");
        get("order", args("id", String.valueOf(id)), result -> {
            // Any response that is not an object leaves the page with only its title.
            if (!(result instanceof JSONObject)) return;
            JSONObject order = (JSONObject) result;
            JSONObject snapshot = order.optJSONObject("snapshot");
            // An empty object stands in for a missing snapshot, so the later lookups on it need no
            // null checks.
            if (snapshot == null) snapshot = new JSONObject();
            LinearLayout c = card(l);
            c.addView(title(status(order)));
            c.addView(text("订单 #" + id + " · " + str(order, "created_at"), 12, MallUi.SECONDARY));
            if (!str(order, "image_url").isEmpty()) image(c, str(order, "image_url"), 180, false);
            c.addView(title(str(order, "name")));
            c.addView(text(str(order, "variant_name") + " × " + order.optInt("quantity"), 15, MallUi.INK));
            JSONObject variant = snapshot.optJSONObject("variant");
            // The listed CNY price line appears only when the snapshot kept a variant with that
            // price.
            String priceHistory = variant == null ? "" : str(variant, "cny_price");
            JSONObject pricing = snapshot.optJSONObject("pricing");
            String money = (priceHistory.isEmpty() ? "" : "商品标价 ¥" + MallMoney.show(priceHistory) + " CNY\n")
                    + "单价 " + MallMoney.show(order.optString("unit_price", "0")) + " SPX001\n"
                    + "运费 " + MallMoney.show(order.optString("shipping_fee", "0")) + " SPX001\n"
                    + "实付 " + MallMoney.show(str(order, "total_spx")) + " SPX001" + (pricing == null ? "" : "\n下单行情：1 SPX001 = $" + str(pricing, "spx_usd") + "；1 USD = " + str(pricing, "usd_cny") + " CNY");
            c.addView(text(money, 15, MallUi.PRIMARY));
            if (!str(order, "buyer_note").isEmpty()) c.addView(text("留言：" + str(order, "buyer_note"), 13, MallUi.SECONDARY));
            JSONObject addr = order.optJSONObject("address");
            if (addr != null) {
                LinearLayout ac = card(l);
                ac.addView(text(addressText(addr), 14, MallUi.INK));
            }
            if (!str(order, "tracking_number").isEmpty()) {
                LinearLayout lc = card(l);
                lc.addView(title("物流信息"));
                lc.addView(text(str(order, "carrier") + " · " + str(order, "tracking_number"), 14, MallUi.INK));
                action(lc, "复制物流单号", () -> copy(str(order, "tracking_number")), false);
            }
            if (!str(order, "fulfillment_note").isEmpty()) {
                LinearLayout delivery = card(l);
                delivery.addView(title("交付内容"));
                TextView fulfillment = text(str(order, "fulfillment_note"), 15, MallUi.INK);
                fulfillment.setTextIsSelectable(true);
                delivery.addView(fulfillment);
                action(delivery, "复制交付内容", () -> copy(str(order, "fulfillment_note")), false);
            }
            // The redeem card appears only for local orders still pending.
            if (str(order, "order_type").equals("local") && str(order, "status").equals("pending")) {
                LinearLayout code = card(l);
                code.addView(title("到店核销码"));
                String redeem = str(order, "redeem_code");
                // The QR code is drawn only for exactly 16 digits, and skipped if the bitmap can't
                // be made; the grouped text and the copy button are shown either way.
                if (redeem.matches("[0-9]{16}")) {
                    Bitmap qr = qrBitmap(redeem, dp(200));
                    if (qr != null) {
                        ImageView qrView = new ImageView(a);
                        qrView.setImageBitmap(qr);
                        qrView.setAdjustViewBounds(true);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(200), dp(200));
                        // 1 is Gravity.CENTER_HORIZONTAL, which centres the QR image in the card.
                        lp.gravity = 1;
                        lp.topMargin = dp(10);
                        code.addView(qrView, lp);
                    }
                }
                TextView redeemView = text(groupDigits(redeem), 24, MallUi.PRIMARY);
                redeemView.setGravity(Gravity.CENTER);
                redeemView.setPadding(0, dp(10), 0, dp(4));
                code.addView(redeemView);
                code.addView(text("商家扫码，或手动输入这 16 位数字核销\n有效期至 " + str(order, "service_expires_at") + "\n核销后次日自动结算给商家", 13, MallUi.SECONDARY));
                action(code, "复制核销码", () -> copy(redeem), false);
            }
            JSONObject shop = snapshot.optJSONObject("shop");
            if (shop != null) {
                LinearLayout sc = card(l);
                sc.addView(title(str(shop, "name")));
                action(sc, "联系商家", () -> a.mallContact(shop), false);
                if (!str(shop, "address").isEmpty()) action(sc, "导航到使用门店", () -> MapNavigation.open(a, shop), false);
            }
            if (!str(snapshot, "service_terms").isEmpty()) {
                LinearLayout terms = card(l);
                terms.addView(title("购买时的服务条款"));
                terms.addView(text(str(snapshot, "service_terms"), 13, MallUi.SECONDARY));
            }
            String after = str(order, "after_sale_status");
            // An empty status and "none" both mean there is no after-sale case.
            if (!after.isEmpty() && !after.equals("none")) {
                LinearLayout as = card(l);
                as.addView(title("售后进度"));
                Map<String, String> labels = new HashMap<>();
                labels.put("requested", "申请已提交");
                labels.put("return_approved", "已同意退货");
                labels.put("return_shipped", "已寄回，等待核实");
                labels.put("rejected", "申请未通过");
                labels.put("refunded", "退款已到账");
                // Unknown status codes are shown as they arrive, not hidden.
                as.addView(text((labels.containsKey(after) ? labels.get(after) : after) + "\n" + str(order, "after_sale_reason") + "\n" + str(order, "after_sale_reply"), 14, MallUi.INK));
                if (!str(order, "merchant_service_reply").isEmpty()) as.addView(text("商家回复：" + str(order, "merchant_service_reply"), 14, MallUi.PRIMARY));
                JSONArray proofImages = order.optJSONArray("after_sale_images");
                if (proofImages != null) for (int i = 0; i < proofImages.length(); i++) {
                    String proof = proofImages.optString(i);
                    image(as, proof, 120, false).setOnClickListener(v -> preview(proof));
                }
                if (!str(order, "return_address").isEmpty()) {
                    as.addView(text("退货地址：" + str(order, "return_address"), 14, MallUi.INK));
                }
                if (after.equals("return_approved")) action(as, "填写退货物流", () -> returnForm(id), true);
                if (!str(order, "return_tracking").isEmpty()) {
                    as.addView(text("退货物流：" + str(order, "return_carrier") + " " + str(order, "return_tracking"), 14, MallUi.SECONDARY));
                }
            }
            // Only pending orders can be cancelled; on success the page is rebuilt from the
            // server.
            if (str(order, "status").equals("pending")) action(l, "取消订单并退款", () -> confirm("取消后将退回原余额，确定取消？", () ->
                    post("orders.cancel", obj("order_id", id), null, d -> replace(() -> orderPage(id)))), false);
            // While an after-sale case is open, confirming receipt and starting another request
            // are both hidden.
            boolean afterSaleActive = after.equals("requested") || after.equals("return_approved") || after.equals("return_shipped");
            if (str(order, "status").equals("shipped") && !afterSaleActive) action(l, "确认收货 / 交付完成", () -> confirm("请确认已经收到商品或交付内容，确认后开始七天售后期。", () ->
                    post("orders.receive", obj("order_id", id), null, d -> replace(() -> orderPage(id)))), true);
            if (order.optBoolean("can_after_sale") && !afterSaleActive) action(l, "申请售后", () -> afterSale(order), false);
            if (str(order, "status").equals("delivered") || str(order, "status").equals("completed")) action(l, "评价已购商品", () -> reviewOrder(order), false);
            LinearLayout tc = card(l);
            tc.addView(title("订单进度"));
            JSONArray events = order.optJSONArray("events");
            if (events != null) for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.optJSONObject(i);
                tc.addView(text(str(e, "created_at") + "\n" + str(e, "message"), 13, MallUi.SECONDARY));
            }
            action(l, "刷新订单", () -> replace(() -> orderPage(id)), false);
        });
    }

    private void copy(String value) {
        ClipboardManager manager = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("订单信息", value));
        toast("已复制");
    }

    private void reviews(int productId) {
        show(() -> {
            LinearLayout l = page("买家评价");
            get("product.reviews", args("product_id", String.valueOf(productId)), result -> {
                if (!(result instanceof JSONArray)) return;
                JSONArray array = (JSONArray) result;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject review = array.optJSONObject(i);
                    LinearLayout c = card(l);
                    c.addView(title(str(review, "nickname") + " · " + review.optInt("rating") + " / 5 分"));
                    c.addView(text(str(review, "content"), 15, MallUi.INK));
                    c.addView(text(str(review, "created_at"), 12, MallUi.SECONDARY));
                }
                // The empty-state text is added after the loop, only when no reviews came back.
                if (array.length() == 0) l.addView(text("暂无评价，完成订单后可分享真实购买体验。", 14, MallUi.SECONDARY));
            });
        });
    }

    private void reviewOrder(JSONObject order) {
        LinearLayout body = col();
        body.setPadding(dp(16), dp(12), dp(16), dp(12));
        body.addView(text("请根据实际商品质量和服务评分，每个已完成订单可评价一次。", 13, MallUi.SECONDARY));
        RatingBar rating = new RatingBar(a);
        rating.setNumStars(5);
        // With a step size of 1 the rating is always whole, so the int cast below drops nothing.
        rating.setStepSize(1);
        rating.setRating(5);
        body.addView(rating, new LinearLayout.LayoutParams(-2, -2));
        EditText content = field(body, "购买体验（不超过 1000 字）", "", true);
        // The filter enforces the 1000-character limit stated in the hint.
        content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle("评价商品")
                .setView(body)
                .setNegativeButton("返回", null)
                .setPositiveButton("提交评价", null)
                .create();
        // The positive button's click is replaced after the dialog is shown, so an empty review or
        // a failed post keeps the dialog open; only a successful post dismisses it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = content.getText().toString().trim();
            if (text.isEmpty()) {
                content.setError("请填写真实购买体验");
                return;
            }
            post("product.review", obj("order_id", order.optInt("id"),
                            "product_id", order.optInt("product_id"),
                            "rating", (int) rating.getRating(),
                            "content", text), dialog.getButton(AlertDialog.BUTTON_POSITIVE), ok -> {
                dialog.dismiss();
                toast("评价已提交");
                // After a successful review, the product's review list opens.
                reviews(order.optInt("product_id"));
            });
        }));
        dialog.show();
    }

    /**
     * The action runs only on confirm; "返回" just closes the dialog.
     */
    private void confirm(String message, Runnable action) {
        new AlertDialog.Builder(a).setMessage(message).setNegativeButton("返回", null)
                .setPositiveButton("确认", (d, w) -> action.run()).show();
    }

    private void afterSale(JSONObject order) { show(() -> {
        LinearLayout l = page("申请售后");
        // A one-element array so the chooser lambda can change the type. It defaults to refund
        // only; only shipped-stage physical orders can switch to return-and-refund, and for other
        // orders the button does nothing.
        String[] type = {"refund_only"};
        TextView t = action(l, "售后类型：仅退款", () -> {}, false);
        if (str(order, "order_type").equals("physical") && !str(order, "status").equals("pending")) t.setOnClickListener(v -> new AlertDialog.Builder(a).setItems(new String[]{"仅退款", "退货退款"}, (d, which) -> {
            type[0] = which == 0 ? "refund_only" : "return_refund"; t.setText(which == 0 ? "仅退款" : "退货退款");
        }).show());
        EditText reason = field(l, "问题说明与退款原因", "", true);
        ArrayList<String> images = new ArrayList<>();
        mediaEditor(l, "上传凭证（最多六张）", images, 6, "orders.media.upload");
        TextView submit = action(l, "提交售后申请", () -> {}, true);
        submit.setOnClickListener(v -> {
            // A reason is required; proof images are optional and may be an empty list.
            String value = reason.getText().toString().trim(); if (value.isEmpty()) { toast("请填写原因"); return; }
            // Closes the form, then reloads the order page so the new after-sale status shows.
            post("orders.after_sale", obj("order_id", order.optInt("id"), "type", type[0], "reason", value, "images", new JSONArray(images)), submit, r -> { back(); replace(() -> orderPage(order.optInt("id"))); });
        });
    });}

    private void returnForm(int orderId) {
        LinearLayout frame = col(); frame.setPadding(dp(16), dp(16), dp(16), dp(16));
        EditText carrier = field(frame, "承运商", "", false), tracking = field(frame, "退货单号", "", false);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("填写退货物流").setView(frame).setNegativeButton("返回", null).setPositiveButton("提交", null).create();
        // Same pattern as the review dialog: the dialog closes only after the return post
        // succeeds, then the order page is reloaded.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> post("orders.return", obj("order_id", orderId, "carrier", carrier.getText().toString().trim(), "tracking_number", tracking.getText().toString().trim()), dialog.getButton(AlertDialog.BUTTON_POSITIVE), ok -> { dialog.dismiss(); replace(() -> orderPage(orderId)); })));
        dialog.show();
    }

    /**
     * A null array gives an empty list.
     */
    private ArrayList<String> strings(JSONArray array) { ArrayList<String> all = new ArrayList<>(); if (array != null) for (int i = 0; i < array.length(); i++) all.add(array.optString(i)); return all; }

    private void mediaEditor(LinearLayout l, String label, ArrayList<String> images, int maximum, String action) {
        LinearLayout head = row(); TextView title = text(label, 15, MallUi.INK); title.setTypeface(null, android.graphics.Typeface.BOLD); head.addView(title, new LinearLayout.LayoutParams(0, -2, 1)); TextView progress = text("0 / " + maximum, 11, MallUi.SECONDARY); head.addView(progress); l.addView(head);
        // Only editors whose label starts with "商品主图" treat the first image as the cover; other
        // editors, such as after-sale proof, just number the images.
        boolean cover = label.startsWith("商品主图");
        TextView hint = text(cover ? "支持批量选择，第一张为封面；点图片预览，点更多调整。" : "支持批量选择，点图片预览，点更多调整顺序。", 12, MallUi.SECONDARY); hint.setPadding(0, dp(5), 0, dp(10)); l.addView(hint);
        HorizontalScrollView scroller = new HorizontalScrollView(a); scroller.setHorizontalScrollBarEnabled(false); LinearLayout strip = row(); scroller.addView(strip, new FrameLayout.LayoutParams(-2, -2)); l.addView(scroller);
        // Held in an array so the redraw can re-run itself after reordering
        Runnable[] redraw = {null};
        // The whole strip is rebuilt on every change, so each cell's captured index always matches
        // its current position; any edit to the list has to be followed by redraw[0].run().
        redraw[0] = () -> {
            strip.removeAllViews(); progress.setText(images.size() + " / " + maximum);
            for (int i = 0; i < images.size(); i++) {
                final int index = i; String path = images.get(i); LinearLayout cell = col(); cell.setPadding(0, 0, dp(10), 0);
                ImageView thumb = new ImageView(a); thumb.setScaleType(ImageView.ScaleType.FIT_CENTER); thumb.setClipToOutline(true); thumb.setBackground(MallUi.surface(a, MallUi.BACKGROUND, 12, true)); MallImages.bind(thumb, path, false); cell.addView(thumb, new LinearLayout.LayoutParams(dp(88), dp(88))); thumb.setContentDescription("预览第" + (index + 1) + "张图片"); thumb.setOnClickListener(v -> preview(path));
                // Reordering removes the item first and then inserts it at the target, so "下移"
                // uses index + 1 on the shortened list; for example, moving A down in [A, B, C]
                // gives [B, A, C]. The menu disables moves that would leave the list, which keeps
                // both indices in range. Actions are matched by their titles, so renaming a menu
                // item means changing these comparisons too.
                LinearLayout captionRow = row(); TextView caption = text(cover && index == 0 ? "封面" : "图片 " + (index + 1), 12, index == 0 ? MallUi.PRIMARY : MallUi.SECONDARY); captionRow.addView(caption, new LinearLayout.LayoutParams(0, -2, 1)); TextView more = smallAction("•••", () -> {}); more.setBackgroundColor(Color.TRANSPARENT); more.setContentDescription("第" + (index + 1) + "张图片的更多操作"); captionRow.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44))); more.setOnClickListener(v -> { PopupMenu menu = new PopupMenu(a, v); menu.getMenu().add("移到首位").setEnabled(index > 0); menu.getMenu().add("上移").setEnabled(index > 0); menu.getMenu().add("下移").setEnabled(index < images.size() - 1); menu.getMenu().add("从列表中删除"); menu.setOnMenuItemClickListener(item -> { if (item.getTitle().equals("从列表中删除")) images.remove(index); else { images.add(item.getTitle().equals("移到首位") ? 0 : item.getTitle().equals("上移") ? index - 1 : index + 1, images.remove(index)); } redraw[0].run(); changedProduct(); return true; }); menu.show(); });
                cell.addView(captionRow, new LinearLayout.LayoutParams(dp(88), -2)); strip.addView(cell, new LinearLayout.LayoutParams(dp(98), -2));
            }
        };
        redraw[0].run();
        TextView failure = text("", 11, MallUi.SECONDARY); failure.setVisibility(View.GONE); l.addView(failure);
        LinearLayout recovery = row(); recovery.setVisibility(View.GONE); l.addView(recovery);
        TextView retry = smallAction("重试本张", this::retryBatch), skip = smallAction("跳过本张", this::skipBatch), cancel = smallAction("取消剩余", this::cancelBatch);
        recovery.addView(retry, new LinearLayout.LayoutParams(0, dp(42), 1)); recovery.addView(skip, new LinearLayout.LayoutParams(0, dp(42), 1)); recovery.addView(cancel, new LinearLayout.LayoutParams(0, dp(42), 1));
        TextView add = action(l, "＋ 批量选择手机图片", () -> {}, false);
        add.setOnClickListener(v -> {
            // The limit is checked before picking, so a full list never opens the picker.
            if (images.size() >= maximum) { toast("最多 " + maximum + " 张图片"); return; }
            // Only as many images as the remaining slots can be picked. The error callback reads
            // the shared batchFailed and imageUploading flags: the add button stays disabled while
            // an upload runs or while a failed image waits for retry, skip or cancel. An empty
            // error hides the failure line.
            pickImages(action, maximum - images.size(), paths -> { images.addAll(paths); redraw[0].run(); changedProduct(); }, error -> { failure.setText(error); failure.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE); recovery.setVisibility(batchFailed ? View.VISIBLE : View.GONE); add.setEnabled(!imageUploading && !batchFailed); add.setText(imageUploading ? "图片上传中…" : batchFailed ? "请先处理失败图片" : "＋ 批量选择手机图片"); });
        });
    }

}
