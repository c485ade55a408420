// Stand-in for the app's backend: mall checkout and payment, addresses, orders and their states, reviews, after-sales, merchant fulfilment, redemption and settlement.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class MallOrders {
    static final long DAY = 24 * 3600_000L;
    static final long QUOTE_TTL = 10 * 60_000L;
    static final BigDecimal FEE_RATE = new BigDecimal("0.006");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StubServer server;
    private final Mall mall;
    private final Map<String, Quote> quotes = new HashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    /** "user:client_request_id" → order id, so a repeated payment request answers the same order. */
    private final Map<String, Integer> requests = new HashMap<>();
    private final Map<Integer, List<JSONObject>> addresses = new HashMap<>();
    private final List<JSONObject> reviews = new ArrayList<>();
    private int nextOrder = 1, nextAddress = 1;

    private static final class Quote {
        String id, variant, note, subtotalCny;
        int user, product, quantity;
        JSONObject address;
        BigDecimal unit, subtotal, shipping, total;
        long created;
        boolean used;
    }

    private static final class Order {
        int id, buyer, merchant, product, quantity;
        String type, variantId, variantName, name, image, note, status = "pending";
        String carrier = "", tracking = "", fulfillment = "", redeemCode = "";
        String afterSale = "none", afterSaleReason = "", afterSaleReply = "", merchantReply = "";
        String returnAddress = "", returnCarrier = "", returnTracking = "", settlement = "pending";
        JSONArray afterSaleImages = new JSONArray();
        JSONObject address, snapshot;
        BigDecimal unit, shipping, total;
        long created, deliveredAt, expires, settleAt, settledAt, redeemedAt;
        boolean reviewed;
        final List<JSONObject> events = new ArrayList<>();

        void event(String message) {
            events.add(Json.obj("created_at", StubServer.time(System.currentTimeMillis()), "message", message));
        }

        boolean afterSaleOpen() {
            return afterSale.equals("requested") || afterSale.equals("return_approved") || afterSale.equals("return_shipped");
        }

        BigDecimal fee() {
            return total.multiply(FEE_RATE).setScale(8, RoundingMode.HALF_UP);
        }
    }

    private MallOrders(StubServer server, Mall mall) {
        this.server = server;
        this.mall = mall;
    }

    static void register(StubServer s, Mall mall) {
        MallOrders o = s.install(new MallOrders(s, mall));
        s.action("wallet.address", req -> new JSONArray(o.addressList(req.user())));
        s.action("wallet.address.save", req -> o.addressSave(req, false));
        s.action("wallet.address.update", req -> o.addressSave(req, true));
        s.action("wallet.address.default", o::addressDefault);
        s.action("wallet.address.delete", o::addressDelete);
        s.action("checkout.quote", o::quote);
        s.action("orders.redeem", o::pay);
        s.action("checkout.resolve", o::resolve);
        s.action("orders", o::list);
        s.action("order", req -> o.detail(o.buyerOrder(req, "id"), false));
        s.action("orders.cancel", req -> o.refund(o.buyerOrder(req, "order_id"), "买家取消订单，已退款"));
        s.action("orders.receive", o::receive);
        s.action("orders.after_sale", o::afterSale);
        s.action("orders.return", o::returnShipped);
        s.action("orders.media.upload", req -> {
            req.user();
            FileStore.Stored st = Uploads.of(s).storePart(req);
            if (!st.mime.startsWith("image/")) throw new ApiException(400, "请上传图片");
            return st.json();
        });
        s.action("product.reviews", o::reviewList);
        s.action("product.review", o::review);
        s.action("merchant.orders", o::merchantList);
        s.action("merchant.order.detail", req -> o.detail(o.merchantOrder(req, "id"), true));
        s.action("merchant.order.ship", o::ship);
        s.action("merchant.order.deliver", o::deliver);
        s.action("merchant.order.redeem", o::redeem);
        s.action("merchant.order.refund", o::merchantRefund);
        s.action("merchant.order.reply", o::reply);
        s.action("merchant.dashboard", o::dashboard);
        s.action("merchant.settlements", o::settlements);
        s.action("merchant.redemptions", o::redemptions);
        s.operator("mall_after_sale", o::decide);
    }

    private static String money(BigDecimal v) {
        return v.setScale(8, RoundingMode.HALF_UP).toPlainString();
    }

    private static String text(JSONObject o, String key) {
        return o == null || o.isNull(key) ? "" : o.optString(key, "").trim();
    }

    // ---- addresses ----

    private List<JSONObject> addressList(int user) {
        return addresses.computeIfAbsent(user, k -> new ArrayList<>());
    }

    private JSONObject address(int user, long id) {
        for (JSONObject a : addressList(user)) if (a.optInt("id") == id) return a;
        throw new ApiException(404, "收货地址不存在");
    }

    private Object addressSave(Request req, boolean update) {
        int user = req.user();
        JSONObject b = req.json();
        JSONObject a = update ? address(user, req.num("id", 0)) : Json.obj("id", nextAddress, "is_default", 0);
        for (String k : new String[]{"name", "phone", "province", "city", "district", "detail"}) {
            if (text(b, k).isEmpty()) throw new ApiException(400, "请完整填写收货信息");
        }
        for (String k : new String[]{"name", "phone", "province", "city", "district", "detail"}) Json.put(a, k, text(b, k));
        List<JSONObject> list = addressList(user);
        if (!update) {
            nextAddress++;
            list.add(a);
        }
        if (b.optBoolean("is_default") || list.size() == 1) makeDefault(list, a);
        return Json.obj("id", a.optInt("id"));
    }

    private static void makeDefault(List<JSONObject> list, JSONObject chosen) {
        for (JSONObject a : list) Json.put(a, "is_default", a == chosen ? 1 : 0);
    }

    private Object addressDefault(Request req) {
        int user = req.user();
        makeDefault(addressList(user), address(user, req.num("id", 0)));
        return null;
    }

    private Object addressDelete(Request req) {
        int user = req.user();
        List<JSONObject> list = addressList(user);
        JSONObject a = address(user, req.num("id", 0));
        list.remove(a);
        if (a.optInt("is_default") == 1 && !list.isEmpty()) makeDefault(list, list.get(0));
        return null;
    }

    // ---- checkout and payment ----

    private Object quote(Request req) throws Exception {
        int user = req.user();
        Mall.Product p = mall.products.get((int) req.num("product_id", 0));
        if (p == null || !mall.buyable(p)) throw new ApiException(404, "商品已下架或不存在");
        String variantId = req.str("variant_id").isEmpty() ? "default" : req.str("variant_id");
        JSONObject v = mall.variant(p, variantId);
        if (v == null) throw new ApiException(400, "所选规格已停用，请重新选择");
        int quantity = (int) req.num("quantity", 1);
        if (quantity < 1 || quantity > 99) throw new ApiException(400, "购买数量须为 1—99");
        if (v.optInt("stock") < quantity) throw new ApiException(409, "库存不足，当前库存 " + v.optInt("stock") + " 件");
        String type = text(p.data, "product_type");
        JSONObject address = null;
        if (type.equals("physical")) {
            long addressId = req.num("address_id", 0);
            if (addressId <= 0) throw new ApiException(400, "请选择收货地址");
            address = new JSONObject(address(user, addressId).toString());
        }
        Quote q = new Quote();
        q.id = hex(16);
        q.user = user;
        q.product = p.id;
        q.variant = variantId;
        q.quantity = quantity;
        q.address = address;
        q.note = req.str("buyer_note");
        q.subtotalCny = new BigDecimal(v.optString("cny_price")).multiply(new BigDecimal(quantity)).toPlainString();
        q.unit = Mall.spx(new BigDecimal(v.optString("cny_price")));
        q.subtotal = q.unit.multiply(new BigDecimal(quantity));
        q.shipping = type.equals("physical") ? new BigDecimal(text(p.data, "shipping_fee")) : BigDecimal.ZERO;
        q.total = q.subtotal.add(q.shipping);
        q.created = System.currentTimeMillis();
        quotes.put(q.id, q);
        return Json.obj("quote_id", q.id, "subtotal", money(q.subtotal), "subtotal_cny", q.subtotalCny,
                "shipping_fee", money(q.shipping), "total_spx", money(q.total),
                "balance", Wallet.of(server).balance(user, Mall.ASSET).toPlainString(),
                "pricing", pricing(), "snapshot", Json.obj("name", text(p.data, "name")),
                "variant_name", v.optString("name"), "quantity", quantity, "address", address);
    }

    private static JSONObject pricing() {
        return Json.obj("usd_cny", Mall.USDT_CNY.toPlainString(), "spx_usd", Mall.SPX_USDT.toPlainString());
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** orders.redeem: pays a quote with the payment password and creates the order. */
    private Object pay(Request req) throws Exception {
        int user = req.user();
        String request = req.str("client_request_id");
        if (!request.matches("[0-9a-f]{32}")) throw new ApiException(400, "支付请求无效");
        Integer done = requests.get(user + ":" + request);
        if (done != null) return Json.obj("order_id", done);
        Wallet wallet = Wallet.of(server);
        wallet.checkPaymentPassword(user, req.str("payment_password"));
        Quote q = quotes.get(req.str("quote_id"));
        if (q == null || q.user != user) throw new ApiException(404, "报价不存在，请重新核对订单金额");
        if (q.used) throw new ApiException(409, "报价已失效，请重新核对订单金额");
        if (System.currentTimeMillis() - q.created > QUOTE_TTL) throw new ApiException(409, "报价已过期，请重新核对订单金额");
        Mall.Product p = mall.products.get(q.product);
        JSONObject v = mall.buyable(p) ? mall.variant(p, q.variant) : null;
        if (v == null) throw new ApiException(409, "商品已下架或规格已停用");
        if (v.optInt("stock") < q.quantity) throw new ApiException(409, "库存不足，当前库存 " + v.optInt("stock") + " 件");
        Order o = new Order();
        o.id = nextOrder;
        wallet.move(user, Mall.ASSET, q.total.negate(), "mall_pay", "商城订单 #" + o.id, "order:" + o.id);
        nextOrder++;
        q.used = true;
        mall.addStock(p, q.variant, -q.quantity);
        o.buyer = user;
        o.merchant = p.owner;
        o.product = p.id;
        o.quantity = q.quantity;
        o.type = text(p.data, "product_type");
        o.variantId = q.variant;
        o.variantName = v.optString("name");
        o.name = text(p.data, "name");
        JSONArray images = p.data.optJSONArray("images");
        o.image = v.optString("image_url").isEmpty() && images != null ? images.optString(0) : v.optString("image_url");
        o.note = q.note;
        o.address = q.address;
        o.unit = q.unit;
        o.shipping = q.shipping;
        o.total = q.total;
        o.created = System.currentTimeMillis();
        o.snapshot = Json.obj("name", o.name, "variant", new JSONObject(v.toString()), "pricing", pricing(),
                "shop", mall.shopJson(mall.merchants.get(p.owner)), "service_terms", text(p.data, "service_terms"));
        if (o.type.equals("local")) {
            o.redeemCode = redeemCode();
            o.expires = o.created + p.data.optInt("service_valid_days", 30) * DAY;
        }
        o.event("订单已支付 " + money(o.total) + " " + Mall.ASSET);
        orders.put(o.id, o);
        requests.put(user + ":" + request, o.id);
        return Json.obj("order_id", o.id);
    }

    private String redeemCode() {
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) sb.append(RANDOM.nextInt(10));
            boolean taken = false;
            for (Order o : orders.values()) taken |= o.redeemCode.equals(sb.toString());
            if (!taken && sb.charAt(0) != '0') return sb.toString();
        }
    }

    /** Whether a payment request made an order; if not, its quote is voided so it can no longer charge. */
    private Object resolve(Request req) {
        int user = req.user();
        Integer id = requests.get(user + ":" + req.str("client_request_id"));
        if (id != null) return Json.obj("found", true, "voided", false, "order_id", id);
        Quote q = quotes.get(req.str("quote_id"));
        if (q != null && q.user == user) q.used = true;
        return Json.obj("found", false, "voided", true, "order_id", 0);
    }

    // ---- buyer orders ----

    private Order buyerOrder(Request req, String key) {
        Order o = orders.get((int) req.num(key, 0));
        if (o == null || o.buyer != req.user()) throw new ApiException(404, "订单不存在");
        return o;
    }

    private Object list(Request req) {
        int user = req.user();
        String filter = req.str("status");
        List<JSONObject> rows = new ArrayList<>();
        List<Order> all = new ArrayList<>(orders.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Order o = all.get(i);
            if (o.buyer != user) continue;
            boolean local = o.type.equals("local");
            boolean match = switch (filter) {
                case "pending" -> o.status.equals("pending") && !local;
                case "shipped" -> o.status.equals("shipped");
                case "local" -> o.status.equals("pending") && local;
                case "delivered" -> o.status.equals("delivered") || o.status.equals("completed");
                case "after_sale" -> !o.afterSale.equals("none");
                default -> true;
            };
            if (match) {
                rows.add(Json.obj("id", o.id, "status", o.status, "order_type", o.type, "image_url", o.image,
                        "name", o.name, "variant_name", o.variantName, "quantity", o.quantity, "total_spx", money(o.total)));
            }
        }
        return Mall.page(req, rows);
    }

    private boolean canAfterSale(Order o) {
        boolean stage = o.status.equals("shipped") || o.status.equals("delivered") || o.status.equals("completed");
        long since = Math.max(o.deliveredAt, o.redeemedAt);
        return stage && (o.afterSale.equals("none") || o.afterSale.equals("rejected"))
                && !o.settlement.equals("settled") && (since == 0 || System.currentTimeMillis() < since + 7 * DAY);
    }

    private JSONObject detail(Order o, boolean forMerchant) {
        JSONObject j = Json.obj("id", o.id, "status", o.status, "order_type", o.type, "created_at", StubServer.time(o.created),
                "image_url", o.image, "name", o.name, "product_name", o.name, "product_id", o.product,
                "variant_name", o.variantName, "quantity", o.quantity, "unit_price", money(o.unit),
                "shipping_fee", money(o.shipping), "total_spx", money(o.total), "buyer_note", o.note,
                "address", o.address, "carrier", o.carrier, "tracking_number", o.tracking,
                "fulfillment_note", o.fulfillment, "after_sale_status", o.afterSale,
                "after_sale_reason", o.afterSaleReason, "after_sale_reply", o.afterSaleReply,
                "after_sale_images", o.afterSaleImages, "merchant_service_reply", o.merchantReply,
                "return_address", o.returnAddress, "return_carrier", o.returnCarrier,
                "return_tracking", o.returnTracking, "events", new JSONArray(o.events));
        if (forMerchant) {
            settle(o);
            JSONObject buyer = Accounts.of(server).user(o.buyer);
            BigDecimal fee = o.fee();
            Json.put(j, "buyer_nickname", buyer.optString("nickname"));
            Json.put(j, "buyer_username", buyer.optString("username"));
            Json.put(j, "settlement_status", o.settlement);
            Json.put(j, "settlement_fee", money(fee));
            Json.put(j, "merchant_net_amount", money(o.total.subtract(fee)));
        } else {
            if (o.type.equals("local")) {
                Json.put(j, "redeem_code", o.redeemCode);
                Json.put(j, "service_expires_at", StubServer.time(o.expires));
            }
            Json.put(j, "can_after_sale", canAfterSale(o));
            Json.put(j, "snapshot", o.snapshot);
        }
        return j;
    }

    /** Pending order back to the buyer: balance and stock return. */
    private Object refund(Order o, String event) {
        if (!o.status.equals("pending")) throw new ApiException(409, "订单已处理，无法取消");
        Wallet.of(server).move(o.buyer, Mall.ASSET, o.total, "mall_refund", "商城订单 #" + o.id + " 退款", "order:" + o.id);
        Mall.Product p = mall.products.get(o.product);
        if (p != null) mall.addStock(p, o.variantId, o.quantity);
        o.status = "cancelled";
        o.settlement = "refunded";
        o.event(event);
        return Json.obj("order_id", o.id, "status", o.status);
    }

    private Object receive(Request req) {
        Order o = buyerOrder(req, "order_id");
        if (!o.status.equals("shipped")) throw new ApiException(409, "订单尚未发货或交付");
        if (o.afterSaleOpen()) throw new ApiException(409, "售后处理中，暂不能确认收货");
        o.status = "delivered";
        o.deliveredAt = System.currentTimeMillis();
        o.settleAt = o.deliveredAt + 7 * DAY;
        o.event("买家已确认收货，七天售后期后结算给商家");
        return Json.obj("order_id", o.id, "status", o.status);
    }

    private Object afterSale(Request req) {
        Order o = buyerOrder(req, "order_id");
        if (!canAfterSale(o)) throw new ApiException(409, "该订单当前不能申请售后");
        String type = req.str("type");
        if (!type.equals("refund_only") && !(type.equals("return_refund") && o.type.equals("physical"))) {
            throw new ApiException(400, "售后类型无效");
        }
        String reason = req.str("reason");
        if (reason.isEmpty()) throw new ApiException(400, "请填写原因");
        if (reason.length() > 1000) throw new ApiException(400, "原因不能超过 1000 字");
        JSONArray images = req.json().optJSONArray("images");
        if (images != null && images.length() > 6) throw new ApiException(400, "凭证最多六张");
        JSONArray kept = new JSONArray();
        for (int i = 0; images != null && i < images.length(); i++) {
            if (server.files.get(images.optString(i)) == null) throw new ApiException(400, "凭证图片无效，请重新上传");
            kept.put(images.optString(i));
        }
        o.afterSale = "requested";
        o.afterSaleReason = (type.equals("return_refund") ? "退货退款：" : "仅退款：") + reason;
        o.afterSaleReply = "";
        o.afterSaleImages = kept;
        o.event("买家申请售后");
        return Json.obj("order_id", o.id, "after_sale_status", o.afterSale);
    }

    private Object returnShipped(Request req) {
        Order o = buyerOrder(req, "order_id");
        if (!o.afterSale.equals("return_approved")) throw new ApiException(409, "当前售后无需寄回商品");
        o.afterSale = "return_shipped";
        o.returnCarrier = req.str("carrier");
        o.returnTracking = req.str("tracking_number");
        o.event("买家已寄回商品");
        return Json.obj("order_id", o.id, "after_sale_status", o.afterSale);
    }

    /** Operator (platform review): return_approved, refunded or rejected for an open after-sale. */
    private Object decide(Request req) {
        Order o = orders.get((int) req.num("order_id", 0));
        if (o == null) throw new ApiException(404, "订单不存在");
        if (!o.afterSaleOpen()) throw new ApiException(409, "没有待处理的售后");
        String decision = req.str("decision");
        switch (decision) {
            case "return_approved" -> o.returnAddress = req.str("return_address");
            case "refunded" -> {
                Wallet.of(server).move(o.buyer, Mall.ASSET, o.total, "mall_refund", "商城订单 #" + o.id + " 售后退款", "order:" + o.id);
                o.status = "refunded";
                o.settlement = "refunded";
            }
            case "rejected" -> { }
            default -> throw new ApiException(400, "处理结果无效");
        }
        o.afterSale = decision;
        o.afterSaleReply = req.str("reply");
        o.event(decision.equals("refunded") ? "平台已退款" : decision.equals("rejected") ? "售后申请未通过" : "平台同意退货");
        return Json.obj("order_id", o.id, "after_sale_status", o.afterSale);
    }

    // ---- reviews ----

    private Object review(Request req) {
        Order o = buyerOrder(req, "order_id");
        if (!o.status.equals("delivered") && !o.status.equals("completed")) throw new ApiException(409, "订单完成后才能评价");
        if (o.reviewed) throw new ApiException(409, "该订单已评价");
        long rating = req.num("rating", 0);
        if (rating < 1 || rating > 5) throw new ApiException(400, "请选择 1—5 分");
        String content = req.str("content");
        if (content.isEmpty() || content.length() > 1000) throw new ApiException(400, "请填写不超过 1000 字的评价");
        o.reviewed = true;
        JSONObject user = Accounts.of(server).user(o.buyer);
        String nickname = user.optString("nickname");
        reviews.add(Json.obj("product_id", o.product, "nickname", nickname.isEmpty() ? user.optString("username") : nickname,
                "rating", rating, "content", content, "created_at", StubServer.time(System.currentTimeMillis())));
        return Json.obj("order_id", o.id);
    }

    private Object reviewList(Request req) {
        req.user();
        long product = req.num("product_id", 0);
        JSONArray out = new JSONArray();
        for (int i = reviews.size() - 1; i >= 0; i--) {
            if (reviews.get(i).optInt("product_id") == product) out.put(reviews.get(i));
        }
        return out;
    }

    // ---- merchant side ----

    private Order merchantOrder(Request req, String key) {
        int user = req.user();
        mall.approved(user);
        Order o = orders.get((int) req.num(key, 0));
        if (o == null || o.merchant != user) throw new ApiException(404, "订单不存在");
        return o;
    }

    private List<Order> merchantOrders(int user) {
        mall.approved(user);
        List<Order> out = new ArrayList<>();
        List<Order> all = new ArrayList<>(orders.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).merchant == user) {
                settle(all.get(i));
                out.add(all.get(i));
            }
        }
        return out;
    }

    private Object merchantList(Request req) {
        List<JSONObject> rows = new ArrayList<>();
        for (Order o : merchantOrders(req.user())) {
            JSONObject j = detail(o, true);
            j.remove("events");
            rows.add(j);
        }
        return Mall.page(req, rows);
    }

    private void pendingFulfilment(Order o, String type) {
        if (!o.type.equals(type)) throw new ApiException(409, "订单类型不符");
        if (!o.status.equals("pending")) throw new ApiException(409, "订单已处理");
        if (o.afterSaleOpen()) throw new ApiException(409, "售后处理中，暂停履约");
    }

    private Object ship(Request req) {
        Order o = merchantOrder(req, "order_id");
        pendingFulfilment(o, "physical");
        if (req.str("carrier").isEmpty() || req.str("tracking_number").isEmpty()) {
            throw new ApiException(400, "请填写承运商和物流单号");
        }
        o.carrier = req.str("carrier");
        o.tracking = req.str("tracking_number");
        o.status = "shipped";
        o.event("商家已发货：" + o.carrier + " " + o.tracking);
        return Json.obj("order_id", o.id, "status", o.status);
    }

    private Object deliver(Request req) {
        Order o = merchantOrder(req, "order_id");
        pendingFulfilment(o, "digital");
        if (req.str("fulfillment_note").isEmpty()) throw new ApiException(400, "请填写交付内容");
        o.fulfillment = req.str("fulfillment_note");
        o.status = "shipped";
        o.event("商家已交付，等待买家确认");
        return Json.obj("order_id", o.id, "status", o.status);
    }

    /** Redeems a local order by its code; order_id 0 looks the code up among the merchant's orders. */
    private Object redeem(Request req) {
        int user = req.user();
        mall.approved(user);
        String code = req.str("redeem_code");
        long id = req.num("order_id", 0);
        Order o = null;
        for (Order each : orders.values()) {
            if (each.merchant == user && each.type.equals("local") && !code.isEmpty() && each.redeemCode.equals(code)
                    && (id == 0 || each.id == id)) o = each;
        }
        if (o == null) throw new ApiException(404, "核销码无效");
        if (!o.status.equals("pending")) throw new ApiException(409, "该核销码已使用或订单已关闭");
        if (o.afterSaleOpen()) throw new ApiException(409, "售后处理中，暂停核销");
        if (System.currentTimeMillis() > o.expires) throw new ApiException(409, "核销码已过期");
        o.status = "completed";
        o.redeemedAt = System.currentTimeMillis();
        o.settleAt = o.redeemedAt + DAY;
        o.event("商家已核销，次日结算");
        return Json.obj("order_id", o.id, "status", o.status);
    }

    private Object merchantRefund(Request req) {
        Order o = merchantOrder(req, "order_id");
        if (o.type.equals("local")) throw new ApiException(409, "到店订单请由买家取消");
        return refund(o, "商家同意退款，已退回买家余额");
    }

    private Object reply(Request req) {
        Order o = merchantOrder(req, "order_id");
        String reply = req.str("reply");
        if (reply.isEmpty() || reply.length() > 1000) throw new ApiException(400, "请填写不超过 1000 字的回复");
        o.merchantReply = reply;
        o.event("商家回复售后");
        return Json.obj("order_id", o.id);
    }

    /** Credits the merchant once a completed order's after-sale time has passed. */
    private void settle(Order o) {
        long now = System.currentTimeMillis();
        if (!o.settlement.equals("pending") || o.settleAt == 0 || now < o.settleAt || o.afterSaleOpen()
                || !(o.status.equals("delivered") || o.status.equals("completed"))) return;
        Wallet.of(server).move(o.merchant, Mall.ASSET, o.total.subtract(o.fee()), "mall_settlement",
                "商城订单 #" + o.id + " 结算", "order:" + o.id);
        o.settlement = "settled";
        o.settledAt = now;
        o.event("已结算给商家");
    }

    private static boolean paid(Order o) {
        return !o.settlement.equals("refunded");
    }

    private Object dashboard(Request req) {
        List<Order> mine = merchantOrders(req.user());
        long now = System.currentTimeMillis();
        String today = StubServer.time(now).substring(0, 10);
        int todayOrders = 0, pendingCount = 0, settledCount = 0, ship = 0, redeem = 0, afterSale = 0;
        BigDecimal todayAmount = BigDecimal.ZERO, pendingNet = BigDecimal.ZERO, settledNet = BigDecimal.ZERO;
        Map<String, BigDecimal[]> days = new LinkedHashMap<>();
        for (int i = 6; i >= 0; i--) days.put(StubServer.time(now - i * DAY).substring(0, 10), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        for (Order o : mine) {
            if (!paid(o)) continue;
            String day = StubServer.time(o.created).substring(0, 10);
            if (day.equals(today)) {
                todayOrders++;
                todayAmount = todayAmount.add(o.total);
            }
            BigDecimal[] d = days.get(day);
            if (d != null) {
                d[0] = d[0].add(BigDecimal.ONE);
                d[1] = d[1].add(o.total);
            }
            BigDecimal net = o.total.subtract(o.fee());
            if (o.settlement.equals("settled")) {
                settledCount++;
                settledNet = settledNet.add(net);
            } else {
                pendingCount++;
                pendingNet = pendingNet.add(net);
            }
            if (o.status.equals("pending") && !o.type.equals("local")) ship++;
            if (o.status.equals("pending") && o.type.equals("local")) redeem++;
            if (o.afterSaleOpen()) afterSale++;
        }
        JSONArray daily = new JSONArray();
        for (Map.Entry<String, BigDecimal[]> e : days.entrySet()) {
            daily.put(Json.obj("d", e.getKey().substring(5), "orders", e.getValue()[0].intValue(), "amount", money(e.getValue()[1])));
        }
        return Json.obj("today_orders", todayOrders, "today_amount", money(todayAmount), "pending_net", money(pendingNet),
                "pending_count", pendingCount, "settled_net", money(settledNet), "settled_count", settledCount,
                "pending_ship", ship, "pending_redeem", redeem, "after_sale", afterSale, "daily_7d", daily);
    }

    private Object settlements(Request req) {
        JSONArray out = new JSONArray();
        for (Order o : merchantOrders(req.user())) {
            if (!paid(o)) continue;
            BigDecimal fee = o.fee();
            String time = o.settledAt > 0 ? StubServer.time(o.settledAt) : o.settleAt > 0 ? StubServer.time(o.settleAt) : "订单完成后";
            out.put(Json.obj("state", o.settlement, "order_id", o.id, "product_name", o.name, "gross", money(o.total),
                    "fee", money(fee), "fee_rate", FEE_RATE.toPlainString(), "net", money(o.total.subtract(fee)), "time", time));
        }
        return out;
    }

    private Object redemptions(Request req) {
        JSONArray out = new JSONArray();
        for (Order o : merchantOrders(req.user())) {
            if (o.redeemedAt == 0) continue;
            JSONObject buyer = Accounts.of(server).user(o.buyer);
            String name = buyer.optString("nickname");
            out.put(Json.obj("received_at", StubServer.time(o.redeemedAt), "order_id", o.id, "product_name", o.name,
                    "redeem_code", o.redeemCode, "buyer", name.isEmpty() ? buyer.optString("username") : name,
                    "total_spx", money(o.total), "settlement_status", o.settlement));
        }
        return out;
    }
}
