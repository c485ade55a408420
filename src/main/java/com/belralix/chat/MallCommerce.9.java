package com.belralix.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class MallCommerce {
    interface JsonResult { void done(JSONObject body); }

    private final MainActivity a;
    private String productBaseline = "";
    /**
     * An empty value means no baseline has been recorded yet for the current form.
     */
    private String productSaved = "";
    private boolean imageUploading;
    private Value<ArrayList<String>> multiDone;

    // Mirrors the form into the product object and keeps a local draft copy when it changed.
    void autoSaveDraft(JSONObject source, String[] fields, String[] video, Map<String, EditText> inputs, String[] type, String[] category, EditText group, Switch appointment, ArrayList<String> images, ArrayList<String> detail, ArrayList<JSONObject> skus, MallProductDraft store, TextView status) {
        try {
            // This builds a full copy through a JSON round trip. The snapshot is then taken from
            // the copy before its keys are written back into source.
            JSONObject c = new JSONObject(source.toString());
            for (String key : fields) {
                // Every field except video_url needs an EditText in inputs. A missing one throws,
                // and the catch below reports that the draft was not saved.
                c.put(key, key.equals("video_url") ? video[0] : inputs.get(key).getText().toString().trim());
            }
            c.put("product_type", type[0]).put("category", category[0]).put("consultation_group_code", group.getText().toString().trim()).put("appointment_required", appointment.isChecked() ? 1 : 0);
            c.put("images", new JSONArray(images)).put("detail_images", new JSONArray(detail)).put("variants", new JSONArray(skus));
            String snapshot = c.toString();
            Iterator<String> keys = c.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                source.put(key, c.get(key));
            }
            // First pass only records the baseline, nothing is saved yet.
            if (productSaved.isEmpty()) {
                productBaseline = snapshot;
                productSaved = snapshot;
                return;
            }
            // Drafts are compared by their serialized text, so a save only happens when some
            // mirrored value changed since the last saved snapshot.
            if (!snapshot.equals(productSaved)) {
                store.save(c);
                productSaved = snapshot;
                status.setText("已自动保存在本机 · 尚未发布");
            }
        } catch (Exception ex) {
            status.setText("本机草稿未能保存，请手动保存后离开");
        }
    }

    void saveDraft(final MallSession s, final long p, final JSONObject o, final String[] type, final String[] category, final EditText group, final Switch appointment, final ArrayList<String> images, final ArrayList<String> detail, final ArrayList<JSONObject> skus, final String[] fields, final String[] video, final Map<String, EditText> inputs) {
        if (!pageValid(s, p)) return;
        // A non-null multiDone counts as unfinished work just like an active upload, so the draft
        // cannot be saved while either is pending.
        if (imageUploading || multiDone != null) {
            toast("还有图片未完成，请重试或取消剩余图片后保存");
            return;
        }
        try {
            JSONObject j = obj("id", o.optInt("id"), "version", o.optInt("version"), "product_type", type[0], "category", category[0], "consultation_group_code", group.getText().toString().trim(), "appointment_required", appointment.isChecked() ? 1 : 0, "images", new JSONArray(images), "detail_images", new JSONArray(detail), "variants", new JSONArray(skus));
            for (String k : fields) {
                String v = k.equals("video_url") ? video[0] : inputs.get(k).getText().toString().trim();
                j.put(k, v);
                o.put(k, v);
            }
            // The values that were just sent are copied back into o, so the form object matches
            // the saved payload.
            for (String k : new String[]{"product_type", "category", "consultation_group_code", "appointment_required", "images", "detail_images", "variants"}) o.put(k, j.get(k));
            // optInt yields 0 when there is no draft yet. The id and version returned by the
            // server are stored so the next save targets the same draft.
            post("merchant.draft.save", obj("id", o.optInt("draft_id"), "version", o.optInt("draft_version"), "payload", j), null, value -> {
                if (value instanceof JSONObject) {
                    try {
                        o.put("draft_id", ((JSONObject) value).optInt("id"));
                        o.put("draft_version", ((JSONObject) value).optInt("version"));
                    } catch (Exception ignored) {}
                    saveProductLocal();
                    // The baseline moves to the last auto-saved snapshot only when the server
                    // answers with an object.
                    productBaseline = productSaved;
                    toast("草稿已保存，可在草稿箱继续编辑");
                }
            });
        } catch (Exception ex) { toast("草稿保存失败，请重试"); }
    }

    void confirmAndPublish(final MallSession s, final long p, final JSONObject o, final String[] type, final String[] category, final Switch appointment, final ArrayList<String> images, final ArrayList<String> detail, final ArrayList<JSONObject> skus, final String[] fields, final String[] video, final Map<String, EditText> inputs, final EditText group, final boolean update, final View validation) {
        if (!pageValid(s, p)) return;
        // This uses the same unfinished-image guard as saveDraft, so a product is never sent while
        // images are still pending.
        if (imageUploading || multiDone != null) {
            toast("还有图片未完成，请重试或取消剩余图片后发布");
            return;
        }
        try {
            // Here appointment_required is sent as a boolean, while the draft payloads store it as
            // 1 or 0.
            JSONObject c = obj("id", o.optInt("id"), "version", o.optInt("version"), "product_type", type[0], "category", category[0], "appointment_required", appointment.isChecked(), "images", new JSONArray(images), "detail_images", new JSONArray(detail), "variants", new JSONArray(skus));
            for (String k : fields) c.put(k, k.equals("video_url") ? video[0] : inputs.get(k).getText().toString().trim());
            c.put("consultation_group_code", group.getText().toString().trim());
            // The group code must be exactly six uppercase letters or digits. This check runs
            // before the name, description and image checks.
            if (!str(c, "consultation_group_code").matches("[A-Z0-9]{6}")) {
                group.setError("请选择商品咨询群或填写六位群号");
                group.requestFocus();
                return;
            }
            // A non-empty images list guarantees that images.get(0) below has an element for the
            // preview.
            if (images.isEmpty() || str(c, "name").isEmpty() || str(c, "description").isEmpty()) {
                toast("请填写名称、简介并上传至少一张主图");
                return;
            }
            // With variants, the product price comes from the first variant and stock lives on the variants.
            if (!skus.isEmpty()) {
                c.put("cny_price", skus.get(0).optString("cny_price"));
                // When variants exist, stock is zeroed at product level because each variant
                // carries its own stock.
                c.put("stock", 0);
            }
            LinearLayout body = col();
            body.setPadding(dp(16), dp(12), dp(16), dp(12));
            image(body, images.get(0), 160, false);
            body.addView(title(str(c, "name")));
            body.addView(text(typeName(type[0]) + " · " + category[0] + "\n" + str(c, "description") + "\n规格数量：" + (skus.isEmpty() ? 1 : skus.size()) + "\n运费：" + MallMoney.show(type[0].equals("physical") ? str(c, "shipping_fee") : "0") + " SPX001\n咨询群：" + str(c, "consultation_group_code") + "\n" + (type[0].equals("local") ? "到店有效期：" + str(c, "service_valid_days") : "承诺交付：" + str(c, "delivery_days")) + " 天", 14, MallUi.INK));
            AlertDialog dialog = new AlertDialog.Builder(a).setTitle("确认商品资料").setView(body).setNegativeButton("继续编辑", null).setPositiveButton(update ? "保存修改" : "确认发布", null).create();
            // The click listener is attached after the dialog is shown, so it replaces the default
            // handler that would close the dialog on every press. The dialog now stays open until
            // the save succeeds or the page is no longer valid.
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
                // The page is checked again because it may have changed while the dialog was open.
                if (!pageValid(s, p)) { dialog.dismiss(); return; }
                post("merchant.product.save", c, dialog.getButton(AlertDialog.BUTTON_POSITIVE), result -> {
                    dialog.dismiss();
                    // The draft is deleted without waiting, and its result is ignored. A draft_id
                    // of 0 means there is no draft to delete.
                    if (o.optInt("draft_id") > 0) post("merchant.draft.delete", obj("id", o.optInt("draft_id")), null, deleted -> {});
                    clearProductLocal();
                    toast(update ? "修改已保存" : "系统审核通过，商品已上架");
                    back();
                    replace(() -> merchantProductList(1));
                });
            }));
            dialog.show();
        } catch (Exception ex) { toast("请检查商品资料"); }
    }

    private boolean containsSku(JSONArray rows, String id) {
        if (rows != null) for (int i = 0; i < rows.length(); i++) if (id.equals(str(rows.optJSONObject(i), "id"))) return true;
        return false;
    }

    private String typeName(String type) { return type.equals("physical") ? "实物快递" : type.equals("local") ? "到店服务" : "数字商品"; }

    private void skuForm(JSONObject old, boolean stockLocked, final JsonResult done) {
        final Dialog dialog = new Dialog(a);
        ScrollView scroll = new ScrollView(a);
        LinearLayout form = col();
        form.setPadding(dp(18), dp(18), dp(18), dp(18));
        scroll.addView(form);
        form.addView(title("规格组合"));
        String oldPrice = str(old, "cny_price");
        final EditText nameText = field(form, "规格名称 *", str(old, "name"), false);
        final EditText priceText = field(form, "价格（CNY） *", oldPrice, false);
        final EditText stockText = field(form, "库存 *", old == null ? "0" : str(old, "stock"), false);
        priceText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        stockText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // A locked variant still shows its stock, but the stock cannot be edited here.
        stockText.setEnabled(!stockLocked);
        final ArrayList<EditText> attributeNames = new ArrayList<>();
        final ArrayList<EditText> attributeValues = new ArrayList<>();
        JSONObject attributes = old == null ? null : old.optJSONObject("attributes");
        ArrayList<String> keys = new ArrayList<>();
        if (attributes != null) { Iterator<String> iterator = attributes.keys(); while (iterator.hasNext()) keys.add(iterator.next()); }
        // Up to three name/value attribute pairs per variant.
        for (int i = 0; i < 3; i++) {
            attributeNames.add(field(form, "属性 " + (i + 1) + " 名称（如颜色，选填）", i < keys.size() ? keys.get(i) : "", false));
            attributeValues.add(field(form, "属性 " + (i + 1) + " 值（如黑色）", i < keys.size() ? attributes.optString(keys.get(i)) : "", false));
        }
        final String[] imageUrl = {str(old, "image_url")};
        final LinearLayout preview = col();
        form.addView(preview);
        if (!imageUrl[0].isEmpty()) image(preview, imageUrl[0], 120, false);
        action(form, "上传规格图片", () -> pickImage("merchant.media.upload", url -> { imageUrl[0] = url; preview.removeAllViews(); image(preview, url, 120, false); }), false);
        action(form, "保存规格", () -> {
            try {
                String name = nameText.getText().toString().trim(), price = priceText.getText().toString().trim();
                // A price may have up to 16 integer digits with no leading zeros and up to 8
                // decimals, and must be above zero. For example, "0.5" passes, while "00.5", "1."
                // and "0" are rejected.
                if (name.isEmpty() || !price.matches("(?:0|[1-9][0-9]{0,15})(?:[.][0-9]{1,8})?") || new BigDecimal(price).signum() <= 0) throw new Exception();
                // Empty or non-numeric stock throws and shows the toast. It is parsed even when
                // the field is locked.
                int stock = Integer.parseInt(stockText.getText().toString());
                if (stock < 0 || stock > 1_000_000) throw new Exception();
                JSONObject attrs = new JSONObject();
                for (int i = 0; i < 3; i++) {
                    String key = attributeNames.get(i).getText().toString().trim(), value = attributeValues.get(i).getText().toString().trim();
                    // Rows with both parts empty are skipped. A half-filled pair or a repeated
                    // attribute name rejects the whole variant.
                    if (key.isEmpty() && value.isEmpty()) continue;
                    if (key.isEmpty() || value.isEmpty() || attrs.has(key)) throw new Exception();
                    attrs.put(key, value);
                }
                // A new variant gets "v" followed by 32 hex digits from a UUID, while an edited
                // one keeps its id. The price is stored under both price and cny_price.
                done.done(obj("id", old == null ? "v" + UUID.randomUUID().toString().replace("-", "") : str(old, "id"), "name", name, "price", price, "cny_price", price, "stock", stock, "attributes", attrs, "image_url", imageUrl[0], "enabled", true));
                dialog.dismiss();
            } catch (Exception ex) { toast("请检查规格名称、正数价格、整数库存及属性配对"); }
        }, true);
        dialog.setContentView(scroll);
        dialog.show();
        // The window size is set after show(), and the height is 90% of the screen, for example
        // 2000 px gives 1800 px.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (a.getResources().getDisplayMetrics().heightPixels * .9f));
    }

    private void inventory(JSONObject product) {
        JSONArray rows = product.optJSONArray("variants");
        // A product without variants is shown as one synthetic "default" row that uses the
        // product-level stock.
        if (rows == null || rows.length() == 0) rows = new JSONArray().put(obj("id", "default", "name", "标准规格", "stock", product.optInt("stock")));
        String[] labels = new String[rows.length()];
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); labels[i] = str(row, "name") + " · 当前库存 " + row.optInt("stock"); }
        final JSONArray finalRows = rows;
        new AlertDialog.Builder(a).setTitle("选择要调整的规格").setItems(labels, (dialog, which) -> {
            JSONObject row = finalRows.optJSONObject(which);
            LinearLayout body = col();
            body.setPadding(dp(16), dp(12), dp(16), dp(12));
            final EditText delta = field(body, "增加填正数，减少填负数", "", false);
            final EditText reason = field(body, "调整原因（补货 / 盘点 / 退货验收等）", "", false);
            delta.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
            AlertDialog dialog2 = new AlertDialog.Builder(a).setTitle(str(row, "name")).setView(body).setNegativeButton("返回", null).setPositiveButton("确认调整", null).create();
            dialog2.setOnShowListener(ignored -> dialog2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    // The delta may be negative. Empty or non-integer input throws, and the dialog
                    // stays open.
                    int value = Integer.parseInt(delta.getText().toString());
                    // The product's inventory_version is sent exactly as it was read when the list
                    // was loaded.
                    post("merchant.inventory.adjust", obj("product_id", product.optInt("id"), "variant_id", str(row, "id"), "inventory_version", product.optInt("inventory_version"), "delta", value, "reason", reason.getText().toString().trim()), dialog2.getButton(AlertDialog.BUTTON_POSITIVE), body2 -> {
                        dialog2.dismiss();
                        replace(() -> merchantProductList(1));
                    });
                } catch (Exception ex) { toast("请输入整数增减数量"); }
            }));
            dialog2.show();
        }).show();
    }

    // Splits a 16-digit number into groups of four; anything else is returned unchanged.
    private String groupDigits(String value) {
        if (value == null) return "";
        if (!value.matches("[0-9]{16}")) return value;
        // For example, "1234567812345678" becomes "1234 5678 1234 5678".
        return value.substring(0, 4) + " " + value.substring(4, 8) + " " + value.substring(8, 12) + " " + value.substring(12);
    }

    private Bitmap qrBitmap(String payload, int size) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            // BitMatrix is indexed as (x, y), while pixels is row-major. Dark modules become
            // opaque dark blue and the rest become opaque white.
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? 0xFF101A2B : 0xFFFFFFFF;
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) { return null; }
    }

    void merchantDashboard() {
        show(this::loadDashboard);
    }

    private void loadDashboard() {
        LinearLayout body = page("经营数据");
        get("merchant.dashboard", null, value -> fillDashboard(body, value), error -> toast(error));
    }

    private void retryDashboard() {
        // Retrying replaces the current page with a freshly loaded dashboard.
        replace(this::merchantDashboard);
    }

    private void fillDashboard(LinearLayout body, Object value) {
        // Any non-object result leaves only a retry action on the page.
        if (!(value instanceof JSONObject)) {
            action(body, "读取失败，点击重试", this::retryDashboard, false);
            return;
        }
        JSONObject data = (JSONObject) value;
        LinearLayout today = card(body);
        today.addView(title("今日成交"));
        today.addView(text(data.optInt("today_orders") + " 单 · " + MallMoney.show(data.optString("today_amount")) + " SPX001", 20, MallUi.PRIMARY));
        LinearLayout settlement = card(body);
        settlement.addView(title("待结算 / 已到账"));
        settlement.addView(text("待结算 " + MallMoney.show(data.optString("pending_net")) + " SPX001（" + data.optInt("pending_count") + " 单）\n已到账 " + MallMoney.show(data.optString("settled_net")) + " SPX001（" + data.optInt("settled_count") + " 单）", 15, MallUi.INK));
        LinearLayout pending = card(body);
        pending.addView(title("待处理"));
        pending.addView(text("待发货 " + data.optInt("pending_ship") + " · 待核销 " + data.optInt("pending_redeem") + " · 售后 " + data.optInt("after_sale"), 15, MallUi.INK));
        LinearLayout shortcuts = card(body);
        shortcuts.addView(title("快捷入口"));
        action(shortcuts, "扫码核销", this::scanRedeem, true);
        action(shortcuts, "结算记录", this::merchantSettlements, false);
        action(shortcuts, "核销记录", this::merchantRedemptions, false);
        action(shortcuts, "商家订单", this::merchantOrders, false);
        JSONArray days = data.optJSONArray("daily_7d");
        LinearLayout chart = card(body);
        chart.addView(title("近 7 天成交"));
        // A missing or empty daily list shows a placeholder instead of rows. Null rows inside the
        // list are skipped.
        if (days == null || days.length() == 0) chart.addView(text("暂无数据", 13, MallUi.SECONDARY));
        else for (int i = 0; i < days.length(); i++) {
            JSONObject row = days.optJSONObject(i);
            if (row != null) chart.addView(text(str(row, "d") + "   " + row.optInt("orders") + " 单   " + MallMoney.show(row.optString("amount")) + " SPX001", 14, MallUi.INK));
        }
    }

    void merchantSettlements() {
        show(this::loadSettlements);
    }

    private void loadSettlements() {
        final LinearLayout body = page("结算记录");
        get("merchant.settlements", null, value -> fillSettlements(body, value), error -> toast(error));
    }

    private void retrySettlements() { replace(this::merchantSettlements); }
}
