package com.belralix.chat;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

final class MallCommerce {

    private final MainActivity activity;

    void imageMenu(TextView anchor, int index, boolean isCover,
                  ArrayList<String> images, String path,
                  Runnable[] renderHolder, View ignored) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        if (index > 0) {
            menu.getMenu().add(0, 1, 0,
                    isCover ? "设为封面" : "移到第一张");
            menu.getMenu().add(0, 2, 1, "向前移动");
        }
        if (index < images.size() - 1) {
            menu.getMenu().add(0, 3, 2, "向后移动");
        }
        menu.getMenu().add(0, 4, 3, "移除图片");
        menu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                // Moves the image to the front by removing and re-inserting it, not by swapping.
                // For [a, b, c] with index 2 the result is [c, a, b].
                case 1:
                    // The index was captured when the menu was built. It is only valid if the list
                    // has not changed since then, so every branch ends by re-rendering, which
                    // rebuilds the menus with fresh indices.
                    images.remove(index);
                    images.add(0, path);
                    break;
                case 2:
                    Collections.swap(images, index, index - 1);
                    break;
                case 3:
                    Collections.swap(images, index, index + 1);
                    break;
                // Item 4 ("remove") is the only id that reaches this branch, because ids 1 to 3
                // are handled above.
                default:
                    images.remove(index);
                    break;
            }
            // The render callback is passed through a one-element array so the caller can assign
            // it after this menu's code is created.
            renderHolder[0].run();
            changedProduct();
            return true;
        });
        menu.show();
    }

    private TextView smallAction(String label, Runnable click) {
        TextView view = text(label, 16, MallUi.PRIMARY);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 0, 0, 0);
        view.setBackground(MallUi.surface(
                activity, Color.WHITE, 8, true));
        MallUi.touch(view, 8);
        view.setOnClickListener(value -> click.run());
        return view;
    }

    private void merchantCapacity(LinearLayout parent) {
        TextView status = text("正在读取上架名额…",
                13, MallUi.SECONDARY);
        parent.addView(status);
        Runnable load = () -> {
            status.setText("正在读取上架名额…");
            get("merchant.me", null, data -> {
                if (!(data instanceof JSONObject)) {
                    status.setText("名额读取失败，点击重试");
                    return;
                }
                JSONObject merchant = (JSONObject) data;
                JSONObject capacity = merchant.optJSONObject("product_capacity");
                // A missing or negative limit counts as unavailable. A limit of 0 is shown as a
                // valid quota.
                if (capacity == null || !capacity.has("limit")
                        || capacity.optInt("limit") < 0) {
                    status.setText("上架名额暂不可用，点击重试");
                    return;
                }
                status.setText("已上架 " + capacity.optInt("listed")
                        + "/" + capacity.optInt("limit")
                        + " · 还可上架 " + capacity.optInt("remaining")
                        + " 款\n下架或删除商品后释放上架名额");
            }, message -> status.setText("名额读取失败，点击重试"));
        };
        // Tapping the status line retries the capacity lookup.
        status.setOnClickListener(view -> load.run());
        // Loads once immediately. Tapping the status line repeats the same request and resets the
        // text first.
        load.run();
    }
    void merchantProducts() {
        // The list always opens on page 1. Later pages are reached through replace(), which swaps
        // the current page.
        show(() -> merchantProductList(1));
    }

    private void merchantProductList(int page) {
        LinearLayout content = page("商品管理");
        merchantCapacity(card(content));
        LinearLayout manageActions = row();
        inlineAction(manageActions, "＋ 发布商品", () -> editProduct(null), true);
        inlineAction(manageActions, "草稿箱", this::drafts, false);
        content.addView(manageActions, new LinearLayout.LayoutParams(
                -1, dp(56)));
        TextView backOffice = action(content,
                "电脑商户后台 ↗",
                () -> copy("https://shop.example/chat/merchant.php"),
                false);
        backOffice.setTextSize(12);
        backOffice.setBackgroundColor(Color.TRANSPARENT);
        TextView loading = text("正在读取商品…", 13, MallUi.SECONDARY);
        loading.setPadding(0, dp(16), 0, dp(16));
        content.addView(loading);
        get("merchant.products", args("page", "" + page,"page_size", "20"),
                v -> {
                // The loading line is removed in both callbacks so that a retry never stacks a
                // second one.
                content.removeView(loading);
                if (!(v instanceof JSONArray)) {
                    action(content, "商品读取失败，点击重试",
                            () -> replace(() -> merchantProductList(page)),
                            false);
                    return;
                }
                JSONArray products = (JSONArray) v;
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product =products.optJSONObject(i);
                    if (product == null) {
                        continue;
                    }
                    LinearLayout cardView = card(content);
                    LinearLayout productRow = row();
                    LinearLayout info = col();
                    productRow.setGravity(Gravity.TOP);
                    String imageUrl =str(product, "image_url");
                    JSONArray imageList =product.optJSONArray("images");
                    // An empty image_url falls back to the first entry of "images".
                    if (imageUrl.isEmpty()
                            && imageList != null && imageList.length() > 0) {
                        imageUrl = imageList.optString(0);
                    }
                    ImageView image = new ImageView(activity);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setClipToOutline(true);
                    image.setBackground(MallUi.surface(
                            activity, MallUi.BACKGROUND, 12,true));
                    MallImages.bind(image, imageUrl, false);
                    productRow.addView(image,
                            new LinearLayout.LayoutParams(
                                    dp(82), dp(82)));
                    LinearLayout.LayoutParams infoParams =
                            new LinearLayout.LayoutParams(0, -2, 1);
                    infoParams.setMargins(dp(12), 0, 0, 0);
                    productRow.addView(info, infoParams);
                    TextView productName = text(str(product, "name"),
                            16, MallUi.INK);
                    productName.setTypeface(null, Typeface.BOLD);
                    productName.setMaxLines(2);
                    productName.setEllipsize(TextUtils.TruncateAt.END);
                    info.addView(productName);
                    String cnyPrice = str(product, "cny_price");
                    // An empty product-level cny_price falls back to the first variant's price. If
                    // that is also empty, the historical spx_price is shown instead.
                    if (cnyPrice.isEmpty()) {
                        JSONArray variants =
                                product.optJSONArray("variants");
                        if (variants != null && variants.length() > 0) {
                            cnyPrice = str(variants.optJSONObject(0),"cny_price");
                        }
                    }
                    String displayPrice = cnyPrice.isEmpty()
                            ? "历史 SPX001 " + MallMoney.show(
                                    str(product, "spx_price"))
                            : "¥" + MallMoney.show(cnyPrice) + " CNY";
                    TextView price = text(displayPrice, 15, MallUi.PRIMARY);
                    price.setPadding(0, dp(6), 0, dp(4));
                    info.addView(price);
                    info.addView(text("库存 " + product.optInt("stock"), 12,
                            MallUi.SECONDARY));
                    cardView.addView(productRow);
                    String reviewStatus = str(product, "review_status");
                    String statusText;
                    // Offline status takes precedence over review state, so a rejected product
                    // that is offline shows as "已下架".
                    if (product.optInt("status") != 1) {
                        statusText = "已下架";
                    } else if ("rejected".equals(reviewStatus)) {
                        statusText = "审核未通过";
                    } else if ("pending".equals(reviewStatus)) {
                        statusText = "审核中";
                    } else {
                        statusText = "已上架";
                    }
                    TextView statusView = text(statusText, 12, MallUi.SECONDARY);
                    statusView.setPadding(0, dp(10), 0, dp(6));
                    cardView.addView(statusView);
                    if (!str(product, "review_reason").isEmpty()) {
                        cardView.addView(text(str(product, "review_reason"),
                                13, Color.rgb(190, 55, 55)));
                    }
                    LinearLayout actions = row();
                    inlineAction(actions, "编辑商品",
                            () -> editProduct(product), false);
                    TextView more = smallAction("•••", () -> {});
                    more.setContentDescription("更多商品操作");
                    LinearLayout.LayoutParams moreParams =new LinearLayout.LayoutParams(dp(48), dp(44));
                    moreParams.setMargins(dp(8), 0, 0, 0);
                    actions.addView(more, moreParams);
                    // The "•••" view is built with an empty click handler, and this listener
                    // replaces it. It carries the same page number so that menu actions reload the
                    // page the user is on.
                    more.setOnClickListener(view ->productMenu(more, product, reviewStatus, page, view));
                    cardView.addView(actions,
                            new LinearLayout.LayoutParams(-1, dp(52)));
                    // The "上架" button appears only for an offline, approved product. productMenu
                    // uses the same rule for its item 3.
                    if (product.optInt("status") != 1
                            && "approved".equals(reviewStatus)) {
                        LinearLayout onlineRow = row();
                        inlineAction(onlineRow, "上架商品",
                                () -> post("merchant.product.online",obj("id", product.optInt("id")),null,(Value<Object>) r -> replace(() -> merchantProductList(page))),
                                true);
                        cardView.addView(onlineRow,
                                new LinearLayout.LayoutParams(-1, dp(52)));
                    }
                }
                if (products.length() == 0) {
                    TextView empty = text(
                            "暂无商品，点击发布商品开始添加",14, MallUi.SECONDARY);
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(dp(12), dp(36), dp(12), dp(36));
                    content.addView(empty);
                }
                // The 20 here must match page_size in the request, so pagination can tell whether
                // another page may exist. Null entries are skipped when drawing cards but still
                // count in products.length().
                pagination(content, page, products.length(), 20,
                        next -> replace(() -> merchantProductList(next)));
        }, error -> {
                content.removeView(loading);
                content.addView(text(error, 13,
                        MallUi.SECONDARY));
                action(content, "重新加载商品",
                        () -> replace(() -> merchantProductList(page)),false);
        });
    }

    void productMenu(TextView anchor, JSONObject product,
                     String reviewStatus, int page, View ignored) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, 1, 0, "调整库存");
        // Item 2 is "下架" for online products and "删除" for offline ones, and the confirm text and
        // endpoint follow the same flag.
        boolean online = product.optInt("status") == 1;
        if (!online && "approved".equals(reviewStatus)) {
            // Item 3 shares order 0 with item 1. Their relative order is therefore left to
            // insertion.
            menu.getMenu().add(0, 3, 0, "上架商品");
        }
        menu.getMenu().add(0, 2, 1,online ? "下架商品" : "删除商品");
        menu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == 3) {
                post("merchant.product.online",obj("id", product.optInt("id")),null,
                        (Value<Object>) response ->replace(() -> merchantProductList(page)));
            } else if (menuItem.getItemId() == 1) {
                inventory(product);
            } else {
                confirm(online
                                ? "下架后买家将无法继续下单，已有订单仍需履约。"
                                : "确认删除已下架商品？历史订单和售后记录仍保留。",
                        () -> post(
                                online ? "merchant.product.offline"
                                        : "merchant.product.delete",
                                obj("id", product.optInt("id")),null,(Value<Object>) response ->
                                        replace(() -> merchantProductList(page))));
            }
            return true;
        });
        menu.show();
    }

    private TextView inlineAction(LinearLayout row,
                                  String label, Runnable click,
                                  boolean primary) {
        // action() has already added the view to the row, so a child count of 1 means this is the
        // row's first button.
        TextView view = action(row, label, click, primary);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        // Only the first button in the row gets a gap to its right.
        params.setMargins(0, 0, row.getChildCount() == 1 ? dp(8) : 0, 0);
        view.setLayoutParams(params);
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private LinearLayout disclosure(LinearLayout parent, String title,
                                    String summary, LinearLayout body,
                                    boolean initiallyOpen) {
        // A View can have only one parent. addView below would throw if the body were still
        // attached elsewhere, for example when a form is rebuilt.
        if (body.getParent() instanceof ViewGroup) {
            ((ViewGroup) body.getParent()).removeView(body);
        }
        LinearLayout root = card(parent);
        LinearLayout header = row();
        LinearLayout text = col();
        TextView heading = text(title, 16, MallUi.INK);
        heading.setTypeface(null, Typeface.BOLD);
        text.addView(heading);
        TextView description = text(summary, 12,
                MallUi.SECONDARY);
        description.setPadding(0, dp(5), 0, 0);
        text.addView(description);
        header.addView(text, new LinearLayout.LayoutParams(
                0, -2, 1));
        View chevron = MallUi.icon(
                activity, "chevron", MallUi.SECONDARY);
        header.addView(chevron,
                new LinearLayout.LayoutParams(dp(24), dp(24)));
        header.setMinimumHeight(dp(52));
        header.setContentDescription(title);
        root.addView(header);
        body.setBackgroundColor(Color.TRANSPARENT);
        body.setPadding(0, dp(12), 0, 0);
        body.setVisibility(initiallyOpen ? View.VISIBLE : View.GONE);
        // The chevron is rotated 90 degrees when the body is open and 0 when closed. The click
        // handler keeps both in step.
        chevron.setRotation(initiallyOpen ? 90 : 0);
        root.addView(body);
        header.setOnClickListener(view -> {
            // The toggle reads the current visibility rather than a stored flag, so it cannot
            // drift from what is on screen.
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            chevron.setRotation(open ? 90 : 0);
        });
        MallUi.touch(header, 12);
        return root;
    }

    void editProduct(JSONObject input) {
        JSONObject original;
        try {
            // Round-tripping through toString makes a separate copy. Edits in the form then do not
            // change the JSONObject held by the product list. A null input starts a new, empty
            // product.
            original = input == null
                    ? new JSONObject()
                    : new JSONObject(input.toString());
        } catch (Exception error) {
            toast("商品资料无法读取");
            return;
        }
        MallSession session = new MallSession(activity);
        // The draft store is scoped by server, user and the original product. A restored draft
        // only appears for the same account and item.
        MallProductDraft draftStore = new MallProductDraft(
                activity, session.server, session.userId, original);
        JSONObject restored = draftStore.load();
        if (restored != null) {
            JSONObject restoredCopy = restored;
            JSONObject originalCopy = original;
            new AlertDialog.Builder(activity)
                    .setTitle("恢复未发布的商品草稿？")
                    .setMessage("发现上次保存在本机的内容，"
                            + "包含已上传图片和规格。")
                    .setNegativeButton("使用当前资料",
                            (dialog, which) -> {
                        // The session is re-checked when the button is tapped, since the dialog
                        // can stay open across a logout.
                        if (!session.valid(activity))return;
                        // Choosing the current data discards the local draft, so the prompt does
                        // not return next time.
                        draftStore.clear();
                        // An id greater than 0 opens the form in edit mode. Otherwise it creates a
                        // new product.
                        show(() -> productForm(originalCopy,originalCopy.optInt("id") > 0));
                    })
                    .setPositiveButton("恢复草稿",
                            (dialog, which) -> {
                        if (!session.valid(activity)) {
                            return;
                        }
                        show(() -> productForm(restoredCopy,restoredCopy.optInt("id") > 0));
                    })
                    .show();
        } else {
            JSONObject originalCopy = original;
            show(() -> productForm(originalCopy,originalCopy.optInt("id") > 0));
        }
    }

    private void drafts() {
        show(() -> {
            LinearLayout content = page("商品草稿");
            get("merchant.drafts",args("page_size", "60"), v -> {
                    if (!(v instanceof JSONArray)) {
                        return;
                    }
                    JSONArray list = (JSONArray) v;
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject draft = list.optJSONObject(i);
                        LinearLayout cardView = card(content);
                        cardView.addView(title(str(draft, "title")));
                        cardView.addView(text(str(draft, "updated_at"),
                                12, MallUi.SECONDARY));
                        action(cardView, "继续编辑", () -> {
                            JSONObject payload =
                                    draft.optJSONObject("payload");
                            // A draft without a payload does nothing when tapped.
                            if (payload != null) {
                                try {
                                    // The draft's id and version are written into its payload, so
                                    // the form can tell which server draft it continues. A failed
                                    // put is ignored and the payload opens without them.
                                    payload.put("draft_id",
                                            draft.optInt("id"));
                                    payload.put("draft_version",
                                            draft.optInt("version"));
                                } catch (Exception ignored) {
                                }
                                editProduct(payload);
                            }
                        }, false);
                        action(cardView, "删除草稿",
                                () -> confirm("删除此草稿？",
                                        () -> post(
                                                "merchant.draft.delete",
                                                obj("id",
                                                        draft.optInt("id")), null,(Value<Object>) response -> {back();drafts();})),false);
                    }
                    if (list.length() == 0) {
                        content.addView(text("暂无草稿",14, MallUi.SECONDARY));
                    }
            });
        });
    }

}
