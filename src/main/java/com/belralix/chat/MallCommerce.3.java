package com.belralix.chat;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the mall product detail page: gallery, live price, commitments, spec selector, shop card,
 * detail tabs and a purchase footer.
 */
final class MallCommerce {
    private final MainActivity a;
    private LinearLayout pageRoot;

    /** Purchase state for one product: chosen sku, quantity, note, address and quote. */
    static final class Buy {
        JSONObject product;
        JSONObject sku;          // null = "pick inside the sheet" (multiple variants)
        int quantity = 1;
        String note = "";
        JSONObject address;
        JSONObject quote;

        /**
         * With no variants a synthetic "default" sku is used. With exactly one variant it is
         * preselected. With two or more, sku stays null, so the sheet must pick one before
         * checkout.
         */
        Buy(JSONObject product) {
            this.product = product;
            JSONArray vs = product.optJSONArray("variants");
            if (vs == null || vs.length() == 0) {
                // Without variants, a default sku is built from the product's own price and stock.
                JSONObject synthetic = new JSONObject();
                this.sku = synthetic;
                // With non-null keys and string or int values these puts do not throw; the catch
                // only satisfies the checked JSONException.
                try {
                    synthetic.put("id", "default");
                    synthetic.put("name", "标准规格");
                    synthetic.put("price", product.optString("spx_price"));
                    synthetic.put("cny_price", product.optString("cny_price"));
                    synthetic.put("stock", product.optInt("stock"));
                } catch (Exception e) {
                }
            } else if (vs.length() == 1) {
                // A single variant is chosen up front, so the buy button skips the sku sheet.
                this.sku = vs.optJSONObject(0);
            }
        }
    }

    /**
     * Renders buy.product into the page from productPage and adds the footer to pageRoot. The
     * callbacks read buy.sku and buy.quantity when they run, so choices made in the sku sheet show
     * without rebuilding the page.
     */
    private void detail(Buy buy) {
        JSONObject product = buy.product;
        LinearLayout page = productPage(product);

        // Gallery: SKU image first, then product images, de-duplicated.
        JSONArray product_images = product.optJSONArray("images");
        if (product_images == null) product_images = new JSONArray();
        // With no chosen sku there is no sku image, and the gallery starts with the product
        // images.
        String sku_image = buy.sku == null ? "" : str(buy.sku, "image_url");
        JSONArray images = new JSONArray();
        if (!sku_image.isEmpty()) images.put(sku_image);
        for (int image_position = 0; image_position < product_images.length(); image_position++) {
            String candidate = product_images.optString(image_position);
            // Only the sku image is filtered out; repeats within the product list itself are kept.
            if (candidate != null && !candidate.isEmpty() && !candidate.equals(sku_image)) {
                images.put(candidate);
            }
        }
        // Falls back to the main image_url, so the strip always has at least one slide, even if
        // that url is empty.
        if (images.length() == 0) images.put(str(product, "image_url"));
        HorizontalScrollView gallery_scroller = new HorizontalScrollView(a);
        gallery_scroller.setHorizontalScrollBarEnabled(false);
        gallery_scroller.setBackground(MallUi.surface(a, MallUi.TINT, 20, false));
        gallery_scroller.setClipToOutline(true);
        LinearLayout gallery_strip = row();
        gallery_strip.setGravity(Gravity.CENTER);
        final ArrayList<View> gallery_slides = new ArrayList<>();
        for (int image_position = 0; image_position < images.length(); image_position++) {
            final String image_url = images.optString(image_position);
            FrameLayout slide = new FrameLayout(a);
            slide.setForegroundGravity(Gravity.CENTER);
            ImageView image = new ImageView(a);
            // FIT_CENTER shows the whole picture, including tall and wide artwork.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(false);
            image.setContentDescription(str(product, "name")
                    + "，图片 " + (image_position + 1));
            slide.addView(image, new FrameLayout.LayoutParams(-1, -1,
                    Gravity.CENTER));
            // 280dp is only the starting width until the first layout reports the real gallery
            // width.
            gallery_strip.addView(slide, new LinearLayout.LayoutParams(dp(280), -1));
            MallImages.bind(image, image_url, true);
            image.setOnClickListener(clicked -> preview(image_url));
            gallery_slides.add(slide);
        }
        gallery_scroller.addView(gallery_strip, new FrameLayout.LayoutParams(
                -2, -1));
        // Each slide takes the full gallery width; the height follows the width, bounded by
        // the page height and a fixed range.
        LinearLayout.LayoutParams gallery = new LinearLayout.LayoutParams(-1, dp(235));
        page.addView(gallery_scroller, gallery);
        // Captured for its height in the layout listener below.
        final LinearLayout detail_page = pageRoot;
        gallery_scroller.addOnLayoutChangeListener((detail_view, left, top, right, bottom,
                old_left, old_top, old_right, old_bottom) -> {
            int gallery_width = right - left;
            // Resizing the slides triggers another layout pass; returning when the width is
            // unchanged stops that from repeating.
            if (gallery_width <= 0 || gallery_width == old_right - old_left) return;
            for (View gallery_slide : gallery_slides) {
                LinearLayout.LayoutParams slide_params
                        = (LinearLayout.LayoutParams) gallery_slide.getLayoutParams();
                slide_params.width = gallery_width;
                gallery_slide.setLayoutParams(slide_params);
            }
            // Example at 1dp = 1px: width 360 and page 800 give max(180, 240) = 240 and min(300,
            // 281) = 281, so 240. With width 200 the width cap is 156, which wins and drops the
            // height below 180.
            int adaptive_height = Math.min(Math.max(dp(180),
                            Math.round(detail_page.getHeight() * 0.30f)),
                    Math.min(dp(300), Math.round(gallery_width * 0.78f)));
            gallery_scroller.getLayoutParams().height = adaptive_height;
            gallery_scroller.requestLayout();
        });
        TextView position = text("1 / " + images.length() + "  ·  左右滑动，点击放大", 10,
                MallUi.SECONDARY);
        position.setGravity(Gravity.END);
        position.setPadding(0, dp(6), dp(3), dp(8));
        page.addView(position);
        gallery_scroller.setOnScrollChangeListener((scroll_view, scroll_x, scroll_y,
                old_x, old_y) -> {
            int viewport_width = gallery_scroller.getWidth();
            if (viewport_width <= 0) return;
            // Rounds to the nearest slide. With a 1000px viewport, scroll_x 1499 shows page 2 and
            // 1500 shows page 3; the min keeps the number from passing the total.
            int visible_page = Math.min(images.length(),
                    ((scroll_x + viewport_width / 2) / viewport_width) + 1);
            position.setText(visible_page + " / " + images.length()
                    + "  ·  左右滑动，点击放大");
        });

        // Commerce summary; specifications and details have tabs below.
        TextView product_title = title(str(product, "name"));
        product_title.setTextSize(22);
        product_title.setPadding(dp(4), dp(3), dp(4), dp(4));
        page.addView(product_title);

        TextView summary = text(str(product, "description"), 12, MallUi.SECONDARY);
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        summary.setPadding(dp(4), 0, dp(4), dp(10));
        page.addView(summary);

        TextView price = text("", 28, MallUi.PRIMARY);
        price.setTypeface(null, Typeface.BOLD);
        price.setPadding(dp(4), 0, 0, dp(2));
        page.addView(price);

        TextView reference = text("SPX001 实时换算中…", 13, MallUi.SECONDARY);
        reference.setPadding(dp(4), 0, dp(4), dp(10));
        page.addView(reference);
        // One-element array so the lambdas and network callbacks below can replace the quote.
        final JSONObject[] valuation = { product.optJSONObject("valuation") };
        final Runnable updatePrice = () -> {
            String cny_price = buy.sku == null ? str(product, "cny_price") : str(buy.sku, "cny_price");
            // A non-empty cny_price means a fixed CNY price converted to SPX001 at the live quote;
            // otherwise the SPX001 price of the sku or product is shown as is.
            boolean fixedCnyPrice = !cny_price.isEmpty();
            price.setText(fixedCnyPrice
                    ? "¥" + MallMoney.show(cny_price) + " CNY"
                      + (buy.sku == null ? " 起" : "")
                    : MallMoney.show(buy.sku == null
                            ? str(product, "spx_price") : str(buy.sku, "price")) + " SPX001");
            String share = fixedCnyPrice && valuation[0] != null
                    ? MallMoney.spxFromCny(cny_price, str(valuation[0], "spx_usdt"),
                            str(valuation[0], "usdt_cny"))
                    : "";
            reference.setText(fixedCnyPrice
                    ? (share.isEmpty() ? "SPX001 行情加载中…"
                            : "约需 " + MallMoney.price(share) + " SPX001")
                    : "此商品按历史 SPX001 价格结算");
            // Replaced on every run, so the dialog always shows the latest quote; with no quote a
            // tap does nothing.
            reference.setOnClickListener(clicked -> {
                if (fixedCnyPrice && valuation[0] != null) {
                    new AlertDialog.Builder(a).setTitle("实时换算")
                            .setMessage("固定商品价：¥" + MallMoney.show(cny_price)
                                    + " CNY\n\n1 USD = "
                                    + MallMoney.show(str(valuation[0], "usdt_cny"))
                                    + " CNY\nSPX001 行情：$" + str(valuation[0], "spx_usdt")
                                    + "\n行情更新时间：" + str(valuation[0], "updated_at")
                                    + "\n\nSPX001 价格上涨时，所需数量会减少。")
                            .setPositiveButton("知道了", null).show();
                }
            });
        };
        updatePrice.run();
        // Refreshes the market quote every 30 seconds while the price view is attached;
        // the callbacks are removed on detach.
        final Runnable refreshMarket = new Runnable() {
            @Override public void run() {
                // Returning here without reposting ends the refresh chain; the attach listener
                // starts a new one.
                if (!reference.isAttachedToWindow() || a.isFinishing()) return;
                if (reference.getWindowVisibility() != View.VISIBLE) {
                    // While hidden, skip the request and check again on the next tick.
                    reference.postDelayed(this, 30_000L);
                    return;
                }
                Runnable refresh = this;
                ApiClient.get(a, "mall.valuation", null, new ApiClient.Callback() {
                    @Override public void onSuccess(Object value) {
                        if (!reference.isAttachedToWindow()) return;
                        // A reply that is not an object keeps the previous quote but still
                        // schedules the next tick.
                        if (value instanceof JSONObject) {
                            valuation[0] = (JSONObject) value;
                            updatePrice.run();
                        }
                        reference.postDelayed(refresh, 30_000L);
                    }
                    @Override public void onError(String message) {
                        if (!reference.isAttachedToWindow()) return;
                        // Dropping the quote makes the price line show the loading text, which the
                        // retry text then replaces for CNY-priced items.
                        valuation[0] = null;
                        updatePrice.run();
                        if (!str(buy.sku == null ? product : buy.sku, "cny_price").isEmpty())
                            reference.setText("SPX001 行情暂不可用，正在重试…");
                        reference.postDelayed(refresh, 30_000L);
                    }
                });
            }
        };
        reference.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // Removing first keeps a single pending refresh per attach.
                reference.removeCallbacks(refreshMarket);
                reference.post(refreshMarket);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                reference.removeCallbacks(refreshMarket);
            }
        });
        // The listener only sees later attaches, so a view that is already attached is started
        // here.
        if (reference.isAttachedToWindow()) reference.post(refreshMarket);

        // Commitments: delivery window, shipping or terms, and live stock.
        String type = str(product, "product_type");
        LinearLayout trust = row();
        trust.setPadding(dp(4), dp(2), dp(4), dp(12));
        // A missing delivery_days counts as 3; 0 is shown as same day.
        int delivery_days = product.optInt("delivery_days", 3);
        String delivery = delivery_days == 0 ? "当日" : delivery_days + " 天内";
        String promise = type.equals("local")
                ? product.optInt("service_valid_days", 30) + " 天内有效"
                : delivery + (type.equals("physical") ? "发货" : "交付");
        String shipping = type.equals("physical")
                ? "0.00".equals(MallMoney.show(product.optString("shipping_fee", "0")))
                        ? "包邮" : "运费 " + MallMoney.show(str(product, "shipping_fee"))
                          + " SPX001"
                : type.equals("local")
                        ? product.optInt("appointment_required") == 1 ? "需预约"
                                : "到店使用"
                        : "线上交付";
        // Product-level stock, not the stock of the chosen sku.
        String stock = "库存 " + product.optInt("stock") + " 件";
        for (String item : new String[] { promise, shipping, stock }) {
            TextView cell = text(item, 11, MallUi.SECONDARY);
            cell.setGravity(Gravity.CENTER);
            trust.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        page.addView(trust);

        // Specification selector.
        LinearLayout selector = card(page);
        selector.addView(text("选择规格与数量", 12, MallUi.SECONDARY));
        TextView selected = text("", 14, MallUi.INK);
        selected.setTypeface(null, Typeface.BOLD);
        selected.setPadding(0, dp(6), 0, 0);
        selector.addView(selected);
        Runnable refreshSku = () -> selected.setText((buy.sku == null
                ? "请选择商品规格" : str(buy.sku, "name") + " / " + buy.quantity
                + " 件") + "  ›");
        refreshSku.run();
        MallUi.touch(selector, 18);
        // After a pick, both the selector text and the price follow the new sku.
        selector.setOnClickListener(clicked -> skuSheet(buy, () -> {
            refreshSku.run();
            updatePrice.run();
        }));

        JSONObject group = product.optJSONObject("consultation_group");
        if (group != null) {
            LinearLayout group_card = row();
            group_card.setPadding(dp(14), dp(12), dp(12), dp(12));
            group_card.setBackground(MallUi.surface(a, MallUi.TINT, 16, false));
            LinearLayout.LayoutParams group_card_layout
                    = new LinearLayout.LayoutParams(-1, -2);
            group_card_layout.setMargins(0, 0, 0, dp(12));
            page.addView(group_card, group_card_layout);
            group_card.addView(MallUi.icon(a, "chat", MallUi.PRIMARY),
                    new LinearLayout.LayoutParams(dp(28), dp(28)));
            LinearLayout group_text = col();
            group_text.setPadding(dp(10), 0, dp(8), 0);
            TextView group_title = text("加入商品群", 14, MallUi.INK);
            group_title.setTypeface(null, Typeface.BOLD);
            group_text.addView(group_title);
            TextView group_subtitle = text(str(group, "name") + " · 购买前问一问",
                    11, MallUi.SECONDARY);
            group_subtitle.setMaxLines(2);
            group_text.addView(group_subtitle);
            group_card.addView(group_text, new LinearLayout.LayoutParams(0, -2, 1));
            TextView join = text("加入", 12, Color.WHITE);
            join.setGravity(Gravity.CENTER);
            join.setBackground(MallUi.primaryButton(a));
            group_card.addView(join, new LinearLayout.LayoutParams(dp(56), dp(36)));
            join.setOnClickListener(clicked -> a.mallJoinGroup(group));
            group_card.setOnClickListener(clicked -> a.mallJoinGroup(group));
        }

        JSONObject shop = product.optJSONObject("shop");
        if (shop != null) {
            LinearLayout shop_card = card(page);
            LinearLayout shop_row = row();
            shop_row.addView(MallUi.icon(a, "store", MallUi.PRIMARY),
                    new LinearLayout.LayoutParams(dp(30), dp(30)));
            LinearLayout shop_text = col();
            shop_text.setPadding(dp(10), 0, dp(8), 0);
            TextView shop_name = text(str(shop, "name"), 14, MallUi.INK);
            shop_name.setTypeface(null, Typeface.BOLD);
            shop_text.addView(shop_name);
            if (!str(shop, "business_hours").isEmpty())
                shop_text.addView(text("服务时间 " + str(shop, "business_hours"), 11, MallUi.SECONDARY));
            shop_row.addView(shop_text, new LinearLayout.LayoutParams(0, -2, 1));
            shop_row.addView(MallUi.badge(a, str(shop, "level").equals("gold")
                    ? "黄金店铺" : "初级店铺", false));
            shop_card.addView(shop_row);
            MallUi.touch(shop_card, 18);
            shop_card.setOnClickListener(clicked -> shop(shop.optInt("id")));

            if (!str(shop, "address").isEmpty()) {
                TextView navigate = text(str(shop, "address") + "  ·  导航到店 ›", 12, MallUi.SECONDARY);
                navigate.setPadding(0, dp(12), 0, 0);
                shop_card.addView(navigate);
                navigate.setOnClickListener(clicked -> MapNavigation.open(a, shop));
            }
        }

        // Tabs: details, parameters, purchase notes.
        final LinearLayout tabs_layout = row();
        page.addView(tabs_layout);
        final LinearLayout tab_panel = col();
        page.addView(tab_panel);
        final String[] tab_labels = { "商品详情", "规格参数", "购买须知" };
        // Filled by the loop below before the first render, which reads all three.
        final TextView[] tab_views = new TextView[3];
        final int[] current_tab = new int[] { 0 };
        final Runnable[] rendered_tab = new Runnable[1];
        // Each render clears the panel and rebuilds only the selected tab. Detail images and
        // actions go into tab_panel below the card.
        rendered_tab[0] = () -> {
            tab_panel.removeAllViews();
            for (int tab = 0; tab < 3; tab++) {
                tab_views[tab].setTextColor(tab == current_tab[0] ? MallUi.PRIMARY : MallUi.SECONDARY);
                tab_views[tab].setTypeface(null, tab == current_tab[0]
                        ? Typeface.BOLD : Typeface.NORMAL);
            }
            LinearLayout content = card(tab_panel);
            if (current_tab[0] == 0) {
                String detail = str(product, "detail_text");
                content.addView(text(detail.isEmpty() ? str(product, "description") : detail,
                        14, MallUi.INK));
                JSONArray detail_images = product.optJSONArray("detail_images");
                if (detail_images != null) {
                    for (int image_position = 0; image_position < detail_images.length();
                            image_position++) {
                        String image_url = detail_images.optString(image_position);
                        ImageView desc = image(tab_panel, image_url, 0, true);
                        desc.setMinimumHeight(dp(160));
                        desc.setOnClickListener(clicked -> preview(image_url));
                    }
                }
                if (!str(product, "video_url").isEmpty())
                    action(tab_panel, "观看商品视频", () -> MallVideoPlayer.show(a,
                            str(product, "video_url"), str(product, "name")), false);
                action(tab_panel, "查看买家评价", () -> reviews(product.optInt("id")), false);
            } else if (current_tab[0] == 1) {
                String parameters = str(product, "parameters");
                if (!parameters.isEmpty()) {
                    for (String line : parameters.split("\n")) {
                        LinearLayout parameter_row = row();
                        // Splits on the first ASCII or full-width colon. A line without one shows
                        // as a label with an empty value, and blank lines still add a row.
                        String[] parts = line.split("[:：]", 2);
                        parameter_row.addView(text(parts[0], 13, MallUi.SECONDARY),
                                new LinearLayout.LayoutParams(0, -2, 1));
                        parameter_row.addView(text(parts.length > 1 ? parts[1] : "", 13, MallUi.INK),
                                new LinearLayout.LayoutParams(0, -2, 2));
                        parameter_row.setPadding(0, dp(7), 0, dp(7));
                        content.addView(parameter_row);
                    }
                } else content.addView(text("商家暂未填写更多参数，请查看规格或加入商品群咨询。", 13, MallUi.SECONDARY));
            } else {
                content.addView(title("配送与使用"));
                content.addView(text(promise + " · " + shipping, 14, MallUi.INK));
                if (type.equals("local"))
                    content.addView(text("到店接受服务时出示订单核销码", 13, MallUi.SECONDARY));
                if (!str(product, "delivery_note").isEmpty())
                    content.addView(text(str(product, "delivery_note"), 13, MallUi.SECONDARY));
                content.addView(title("售后与服务"));
                content.addView(text(str(product, "service_terms").isEmpty()
                        ? "购买前请核对规格和服务说明，售后可在订单详情中申请。"
                        : str(product, "service_terms"), 14, MallUi.INK));
            }
        };
        final Runnable renderTabs = rendered_tab[0];
        for (int tab = 0; tab < 3; tab++) {
            final int tab_position = tab;
            TextView tab_view = text(tab_labels[tab], 14, MallUi.SECONDARY);
            tab_view.setGravity(Gravity.CENTER);
            tab_view.setPadding(0, dp(12), 0, dp(12));
            tabs_layout.addView(tab_view, new LinearLayout.LayoutParams(0, -2, 1));
            tab_views[tab] = tab_view;
            tab_view.setOnClickListener(clicked -> {
                current_tab[0] = tab_position;
                renderTabs.run();
            });
        }
        renderTabs.run();

        // Persistent purchase footer.
        LinearLayout footer = row();
        footer.setPadding(dp(12), dp(8), dp(16), dp(12));
        footer.setBackgroundColor(Color.WHITE);
        if (shop != null) {
            footerShortcut(footer, "store", "店铺", () -> shop(shop.optInt("id")));
            footerShortcut(footer, "chat", "联系商家", () -> a.mallContact(shop));
        }
        TextView buy_button = text("选择规格 · 立即购买", 15, Color.WHITE);
        buy_button.setGravity(Gravity.CENTER);
        buy_button.setTypeface(null, Typeface.BOLD);
        buy_button.setBackground(MallUi.primaryButton(a));
        MallUi.touch(buy_button, 14);
        LinearLayout.LayoutParams buy_params = new LinearLayout.LayoutParams(0, dp(48), 1);
        buy_params.setMargins(dp(8), 0, 0, 0);
        footer.addView(buy_button, buy_params);
        // With no sku yet, the sheet runs first and checkout follows from its callback. The stock
        // check applies only when a sku was already chosen.
        buy_button.setOnClickListener(clicked -> {
            if (buy.sku == null) {
                skuSheet(buy, () -> {
                    refreshSku.run();
                    updatePrice.run();
                    checkout(buy);
                });
            } else if (buy.sku.optInt("stock") < buy.quantity) {
                toast("库存不足，请调整规格与数量");
            } else checkout(buy);
        });
        // Added to pageRoot, not page, so it sits apart from the product content.
        pageRoot.addView(footer, new LinearLayout.LayoutParams(-1, -2));

    }

}
