// Stand-in for the app's backend: mall catalogue and valuation, merchant applications and shops, products with versions and inventory, drafts, mall media.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Mall {
    static final String ASSET = "SPX001";
    static final BigDecimal SPX_USDT = new BigDecimal("0.05");
    /** The app only converts at exactly 6.7 (MallMoney.spxFromCny). */
    static final BigDecimal USDT_CNY = new BigDecimal("6.7");
    static final String[] TYPES = {"physical", "digital", "local"};

    final StubServer server;
    /** Merchant applications and shops by owner user id. */
    final Map<Integer, Merchant> merchants = new HashMap<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();
    private final Map<Integer, Draft> drafts = new LinkedHashMap<>();
    private final Map<String, Private> privateFiles = new HashMap<>();
    private int nextShop = 1, nextProduct = 1, nextDraft = 1, nextPrivate = 1;

    static final class Merchant {
        int user, shop;
        String status = "pending", level = "basic", reason = "";
        JSONObject profile = new JSONObject();
        JSONArray qualifications = new JSONArray();
    }

    static final class Product {
        int id, owner, version = 1, inventoryVersion = 1, status = 1, stock;
        boolean deleted;
        long created;
        /** Text fields as the form sends them, plus images, detail_images, numbers. */
        JSONObject data = new JSONObject();
        /** {id, name, cny_price, stock, attributes, image_url, enabled 1/0}, kept when disabled. */
        final List<JSONObject> variants = new ArrayList<>();
    }

    private static final class Draft {
        int id, user, version = 1;
        long updated;
        JSONObject payload;
    }

    private static final class Private {
        int owner;
        byte[] bytes;
        String mime;
    }

    private Mall(StubServer server) {
        this.server = server;
    }

    static void register(StubServer s) {
        Mall m = s.install(new Mall(s));
        Chats.of(s).openToAll = user -> m.merchants.containsKey(user) && m.merchants.get(user).status.equals("approved");
        s.action("merchant.groups", req -> Chats.of(s).owned(req.user()));
        s.action("mall.valuation", req -> m.valuation());
        s.action("mall.products", m::catalogue);
        s.action("mall.product", req -> {
            req.user();
            JSONObject p = m.listedProduct((int) req.num("id", 0));
            if (p == null) throw new ApiException(404, "商品不存在或已下架");
            return p;
        });
        s.action("mall.shop", m::shop);
        s.action("merchant.me", m::me);
        s.action("merchant.apply", req -> m.apply(req, true));
        s.action("merchant.profile.save", req -> m.apply(req, false));
        s.action("merchant.logo.upload", req -> m.image(req, false));
        s.action("merchant.media.upload", req -> m.image(req, true));
        s.action("merchant.qualification.upload", m::qualificationUpload);
        s.action("merchant.qualification.image", m::qualificationImage);
        s.action("merchant.product.video", m::video);
        s.action("merchant.products", m::merchantProducts);
        s.action("merchant.product.save", m::save);
        s.action("merchant.product.online", req -> m.setStatus(req, 1));
        s.action("merchant.product.offline", req -> m.setStatus(req, 0));
        s.action("merchant.product.delete", m::delete);
        s.action("merchant.inventory.adjust", m::adjust);
        s.action("merchant.drafts", m::draftList);
        s.action("merchant.draft.save", m::draftSave);
        s.action("merchant.draft.delete", m::draftDelete);
        s.operator("merchant_review", m::review);
        MallOrders.register(s, m);
    }

    public static Mall of(StubServer s) {
        return s.module(Mall.class);
    }

    // ---- money and JSON ----

    static BigDecimal decimal(String value) {
        try {
            return new BigDecimal(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String plain(BigDecimal v) {
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    /** SPX001 for a CNY amount at the current valuation. */
    static BigDecimal spx(BigDecimal cny) {
        return cny.divide(SPX_USDT.multiply(USDT_CNY), 8, RoundingMode.HALF_UP);
    }

    JSONObject valuation() {
        return Json.obj("spx_usdt", SPX_USDT.toPlainString(), "usdt_cny", USDT_CNY.toPlainString(),
                "updated_at", StubServer.time(System.currentTimeMillis()));
    }

    private static String text(JSONObject o, String key) {
        return o == null || o.isNull(key) ? "" : o.optString(key, "").trim();
    }

    private static int integer(JSONObject o, String key, int def, int min, int max, String message) {
        String v = text(o, key);
        if (v.isEmpty()) return def;
        try {
            int n = Integer.parseInt(v);
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) {
        }
        throw new ApiException(400, message);
    }

    JSONObject shopJson(Merchant m) {
        JSONObject p = m.profile;
        return Json.obj("id", m.shop, "user_id", m.user, "name", text(p, "name"), "level", m.level,
                "logo_url", text(p, "logo_url"), "business_hours", text(p, "business_hours"),
                "address", text(p, "address"), "latitude", text(p, "latitude"), "longitude", text(p, "longitude"),
                "coordinate_system", text(p, "coordinate_system").isEmpty() ? "gcj02" : text(p, "coordinate_system"),
                "contact_phone", text(p, "contact_phone"), "description", text(p, "description"));
    }

    List<JSONObject> enabledVariants(Product p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : p.variants) if (v.optInt("enabled", 1) == 1) out.add(v);
        return out;
    }

    /** Product-level stock: the enabled variants' sum, or the product's own stock. */
    int stock(Product p) {
        List<JSONObject> vs = enabledVariants(p);
        if (vs.isEmpty()) return p.stock;
        int sum = 0;
        for (JSONObject v : vs) sum += v.optInt("stock");
        return sum;
    }

    /** The enabled variant with this id, or for a product without variants the "default" one; null if none. */
    JSONObject variant(Product p, String id) {
        List<JSONObject> vs = enabledVariants(p);
        if (vs.isEmpty()) {
            return id.equals("default") ? Json.obj("id", "default", "name", "标准规格",
                    "cny_price", text(p.data, "cny_price"), "stock", p.stock) : null;
        }
        for (JSONObject v : vs) if (id.equals(v.optString("id"))) return v;
        return null;
    }

    /** Changes the stock of a variant (or the product) by delta and bumps the inventory version. */
    void addStock(Product p, String variantId, int delta) {
        if (enabledVariants(p).isEmpty() || variantId.equals("default")) {
            p.stock += delta;
        } else {
            for (JSONObject v : p.variants) {
                if (variantId.equals(v.optString("id"))) Json.put(v, "stock", v.optInt("stock") + delta);
            }
        }
        p.inventoryVersion++;
    }

    boolean buyable(Product p) {
        Merchant m = merchants.get(p.owner);
        return !p.deleted && p.status == 1 && m != null && m.status.equals("approved");
    }

    private JSONObject productJson(Product p, boolean owner) {
        JSONObject o = new JSONObject();
        for (java.util.Iterator<String> it = p.data.keys(); it.hasNext(); ) {
            String k = it.next();
            Json.put(o, k, p.data.opt(k));
        }
        JSONArray images = p.data.optJSONArray("images");
        String cny = text(p.data, "cny_price");
        JSONArray variants = new JSONArray();
        for (JSONObject v : owner ? p.variants : enabledVariants(p)) {
            BigDecimal price = decimal(v.optString("cny_price"));
            variants.put(Json.obj("id", v.optString("id"), "name", v.optString("name"),
                    "price", owner || price == null ? v.optString("cny_price") : plain(spx(price)),
                    "cny_price", v.optString("cny_price"), "stock", v.optInt("stock"),
                    "attributes", v.optJSONObject("attributes") == null ? new JSONObject() : v.optJSONObject("attributes"),
                    "image_url", v.optString("image_url"), "enabled", v.optInt("enabled", 1)));
        }
        if (cny.isEmpty() && variants.length() > 0) cny = variants.optJSONObject(0).optString("cny_price");
        BigDecimal cnyValue = decimal(cny);
        Json.put(o, "id", p.id);
        Json.put(o, "cny_price", cny);
        Json.put(o, "spx_price", cnyValue == null ? "" : plain(spx(cnyValue)));
        Json.put(o, "image_url", images != null && images.length() > 0 ? images.optString(0) : "");
        Json.put(o, "stock", stock(p));
        Json.put(o, "variants", variants);
        Merchant m = merchants.get(p.owner);
        if (m != null) Json.put(o, "shop", shopJson(m));
        if (owner) {
            Json.put(o, "version", p.version);
            Json.put(o, "inventory_version", p.inventoryVersion);
            Json.put(o, "status", p.status);
            Json.put(o, "review_status", "approved");
            Json.put(o, "review_reason", "");
        } else {
            Json.put(o, "valuation", valuation());
            String code = text(p.data, "consultation_group_code");
            JSONObject group = code.matches("\\d{6}") ? Chats.of(server).group(Integer.parseInt(code)) : null;
            if (!code.isEmpty()) Json.put(o, "consultation_group", Json.obj("group_code", code, "id", group == null ? 0 : group.optInt("id"),
                    "name", group == null ? "群号 " + code : group.optString("name")));
        }
        return o;
    }

    JSONObject publicProduct(Product p) {
        return productJson(p, false);
    }

    /** A product on sale, as buyers see it, or null. */
    JSONObject listedProduct(int id) {
        Product p = products.get(id);
        return p != null && buyable(p) ? publicProduct(p) : null;
    }

    // ---- catalogue ----

    private Object catalogue(Request req) {
        req.user();
        int shop = (int) req.num("shop_id", 0);
        return page(req, listed(shop));
    }

    private List<JSONObject> listed(int shop) {
        List<JSONObject> out = new ArrayList<>();
        List<Product> all = new ArrayList<>(products.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Product p = all.get(i);
            if (buyable(p) && (shop == 0 || merchants.get(p.owner).shop == shop)) out.add(publicProduct(p));
        }
        return out;
    }

    static JSONArray page(Request req, List<JSONObject> rows) {
        int size = (int) Math.max(1, Math.min(100, req.num("page_size", 20)));
        int page = (int) Math.max(1, req.num("page", 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) out.put(rows.get(i));
        return out;
    }

    private Object shop(Request req) {
        req.user();
        int id = (int) req.num("id", 0);
        for (Merchant m : merchants.values()) {
            if (m.shop == id && m.status.equals("approved")) {
                return Json.obj("shop", shopJson(m), "products", new JSONArray(listed(id)));
            }
        }
        throw new ApiException(404, "店铺不存在");
    }

    // ---- merchants ----

    private int[] capacity(Merchant m) {
        int limit = m == null || !m.status.equals("approved") ? 0 : m.level.equals("gold") ? 100 : 20;
        int listed = 0;
        if (m != null) for (Product p : products.values()) if (p.owner == m.user && !p.deleted && p.status == 1) listed++;
        return new int[]{limit, listed, Math.max(0, limit - listed)};
    }

    private Object me(Request req) throws Exception {
        Merchant m = merchants.get(req.user());
        int[] c = capacity(m);
        JSONObject o = m == null ? new JSONObject() : new JSONObject(m.profile.toString());
        Json.put(o, "status", m == null ? "none" : m.status);
        Json.put(o, "review_reason", m == null ? "" : m.reason);
        Json.put(o, "level", m == null ? "basic" : m.level);
        Json.put(o, "shop_id", m == null ? 0 : m.shop);
        Json.put(o, "qualification_images", m == null ? new JSONArray() : m.qualifications);
        Json.put(o, "product_capacity", Json.obj("limit", c[0], "listed", c[1], "remaining", c[2]));
        return o;
    }

    Merchant approved(int user) {
        Merchant m = merchants.get(user);
        if (m == null || !m.status.equals("approved")) throw new ApiException(403, "店铺尚未开通，请先申请开店");
        return m;
    }

    private Object apply(Request req, boolean application) throws Exception {
        int user = req.user();
        JSONObject b = req.json();
        Merchant m = merchants.get(user);
        if (application && m != null && !m.status.equals("rejected")) {
            throw new ApiException(409, m.status.equals("pending") ? "开店申请正在审核中" : "店铺已开通");
        }
        if (!application) approved(user);
        String[] required = {"name", "category", "contact_name", "contact_phone"};
        String[] labels = {"店铺名称", "经营类目", "联系人", "联系电话"};
        for (int i = 0; i < required.length; i++) {
            if (application || i != 1) {
                if (text(b, required[i]).isEmpty()) throw new ApiException(400, "请填写" + labels[i]);
            }
        }
        String lat = text(b, "latitude"), lng = text(b, "longitude");
        if (!lat.isEmpty() || !lng.isEmpty()) {
            BigDecimal la = decimal(lat), lo = decimal(lng);
            if (la == null || lo == null || la.abs().compareTo(new BigDecimal(90)) > 0 || lo.abs().compareTo(new BigDecimal(180)) > 0) {
                throw new ApiException(400, "店铺位置无效，请重新选择");
            }
            if (text(b, "address").isEmpty()) throw new ApiException(400, "请补充门店详细地址");
        }
        String system = text(b, "coordinate_system");
        if (!system.matches("gcj02|wgs84|bd09")) system = "gcj02";
        if (m == null) {
            m = new Merchant();
            m.user = user;
            merchants.put(user, m);
        }
        String[] keys = application
                ? new String[]{"name", "category", "contact_name", "contact_phone", "description", "qualification",
                        "business_hours", "address", "logo_url", "latitude", "longitude"}
                : new String[]{"name", "contact_name", "contact_phone", "description", "business_hours", "address",
                        "logo_url", "latitude", "longitude"};
        for (String k : keys) Json.put(m.profile, k, text(b, k));
        Json.put(m.profile, "coordinate_system", system);
        if (application) {
            JSONArray ids = b.optJSONArray("qualification_images");
            JSONArray kept = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Private f = privateFiles.get(ids.optString(i));
                if (f == null || f.owner != user) throw new ApiException(400, "资质图片无效，请重新上传");
                kept.put(ids.optString(i));
            }
            m.qualifications = kept;
            m.level = "gold".equals(text(b, "level")) ? "gold" : "basic";
            m.status = "pending";
            m.reason = "";
        }
        return me(req);
    }

    /** Operator: approve or reject a user's merchant application. */
    private Object review(Request req) {
        Merchant m = merchants.get((int) req.num("user_id", 0));
        if (m == null) throw new ApiException(404, "没有这个开店申请");
        if (!m.status.equals("pending")) throw new ApiException(409, "申请不在审核中");
        boolean approve = req.json().optBoolean("approve", true);
        m.status = approve ? "approved" : "rejected";
        m.reason = approve ? "" : req.str("reason");
        if (approve && m.shop == 0) m.shop = nextShop++;
        return Json.obj("user_id", m.user, "status", m.status, "shop_id", m.shop);
    }

    // ---- media ----

    private Object image(Request req, boolean merchant) throws Exception {
        int user = req.user();
        if (merchant) approved(user);
        FileStore.Stored st = Uploads.of(server).storePart(req);
        if (!st.mime.toLowerCase(Locale.ROOT).startsWith("image/")) throw new ApiException(400, "请上传图片");
        return st.json();
    }

    private Object qualificationUpload(Request req) {
        int user = req.user();
        Request.Part p = req.file();
        if (p == null || p.bytes.length == 0) throw new ApiException(400, "缺少上传文件");
        if (p.bytes.length > 5 << 20) throw new ApiException(413, "图片不能超过 5 MB");
        String mime = p.contentType == null ? "" : p.contentType.toLowerCase(Locale.ROOT);
        if (!mime.startsWith("image/")) throw new ApiException(400, "请上传图片");
        Private f = new Private();
        f.owner = user;
        f.bytes = p.bytes;
        f.mime = mime;
        String id = String.valueOf(nextPrivate++);
        privateFiles.put(id, f);
        return Json.obj("id", id);
    }

    /** Raw image bytes, for the uploader only. */
    private Object qualificationImage(Request req) {
        int user = req.user();
        Private f = privateFiles.get(req.str("id"));
        if (f == null || f.owner != user) throw new ApiException(404, "资质图片不存在");
        return new Binary(f.bytes, f.mime);
    }

    private Object video(Request req) throws Exception {
        approved(req.user());
        FileStore.Stored st = Uploads.of(server).storePart(req);
        if (!st.mime.toLowerCase(Locale.ROOT).startsWith("video/")) throw new ApiException(400, "请上传视频");
        return Json.obj("url", st.url(), "processing", false);
    }

    // ---- products ----

    private Product own(int user, long id) {
        Product p = products.get((int) id);
        if (p == null || p.deleted || p.owner != user) throw new ApiException(404, "商品不存在");
        return p;
    }

    private Object merchantProducts(Request req) {
        int user = req.user();
        approved(user);
        List<JSONObject> rows = new ArrayList<>();
        List<Product> all = new ArrayList<>(products.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).owner == user && !all.get(i).deleted) rows.add(productJson(all.get(i), true));
        }
        return page(req, rows);
    }

    private static String price(Object raw, String message) {
        BigDecimal v = decimal(raw == null || raw == JSONObject.NULL ? "" : raw.toString());
        if (v == null || v.signum() <= 0 || v.scale() > 8) throw new ApiException(400, message);
        return plain(v);
    }

    private Object save(Request req) {
        int user = req.user();
        Merchant m = approved(user);
        JSONObject b = req.json();
        long id = req.num("id", 0);
        Product p = id > 0 ? own(user, id) : null;
        if (p != null && req.num("version", 0) != p.version) {
            throw new ApiException(409, "商品已在别处修改，请刷新后重新编辑");
        }
        String type = p != null ? text(p.data, "product_type") : text(b, "product_type");
        if (!java.util.Arrays.asList(TYPES).contains(type)) throw new ApiException(400, "请选择商品类型");
        if (text(b, "name").isEmpty()) throw new ApiException(400, "请填写商品名称");
        if (text(b, "description").isEmpty()) throw new ApiException(400, "请填写商品简介");
        JSONArray images = b.optJSONArray("images");
        if (images == null || images.length() == 0) throw new ApiException(400, "请上传至少一张商品主图");
        if (images.length() > 8) throw new ApiException(400, "商品主图最多八张");
        JSONArray details = b.optJSONArray("detail_images");
        if (details != null && details.length() > 20) throw new ApiException(400, "详情图片最多二十张");
        if (!text(b, "consultation_group_code").matches("[A-Z0-9]{6}")) {
            throw new ApiException(400, "请选择商品咨询群或填写六位群号");
        }
        JSONArray sent = b.optJSONArray("variants");
        if (sent != null && sent.length() > 50) throw new ApiException(400, "最多 50 种规格");
        List<JSONObject> variants = new ArrayList<>();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject v = sent.optJSONObject(i);
            if (v == null) continue;
            String name = text(v, "name");
            if (name.isEmpty()) throw new ApiException(400, "请填写规格名称");
            String vid = text(v, "id");
            if (!vid.matches("v[0-9a-f]{32}")) throw new ApiException(400, "规格编号无效");
            JSONObject kept = Json.obj("id", vid, "name", name,
                    "cny_price", price(v.opt("cny_price"), "规格“" + name + "”的价格须为正数"),
                    "stock", integer(v, "stock", 0, 0, 1_000_000, "库存须为 0—1000000 的整数"),
                    "attributes", v.optJSONObject("attributes") == null ? new JSONObject() : v.optJSONObject("attributes"),
                    "image_url", text(v, "image_url"), "enabled", 1);
            variants.add(kept);
        }
        String cny = variants.isEmpty() ? price(b.opt("cny_price"), "请填写商品价格（CNY）")
                : variants.get(0).optString("cny_price");
        int stock = integer(b, "stock", 0, 0, 1_000_000, "库存须为 0—1000000 的整数");
        BigDecimal shipping = decimal(text(b, "shipping_fee").isEmpty() ? "0" : text(b, "shipping_fee"));
        if (shipping == null || shipping.signum() < 0) throw new ApiException(400, "运费须为不小于 0 的数字");
        int days = integer(b, "delivery_days", 3, 0, 90, "交付天数须为 0—90");
        int valid = integer(b, "service_valid_days", 30, 1, 365, "到店服务有效天数须为 1—365");
        if (p == null && capacity(m)[2] <= 0) throw new ApiException(409, "上架名额已用完，请先下架其他商品");

        JSONObject data = new JSONObject();
        for (String k : new String[]{"name", "description", "parameters", "detail_text", "delivery_note",
                "service_terms", "video_url", "category", "consultation_group_code"}) {
            Json.put(data, k, text(b, k));
        }
        Json.put(data, "product_type", type);
        Json.put(data, "cny_price", variants.isEmpty() ? cny : "");
        Json.put(data, "shipping_fee", type.equals("physical") ? plain(shipping) : "0");
        Json.put(data, "delivery_days", days);
        Json.put(data, "service_valid_days", valid);
        Object appointment = b.opt("appointment_required");
        Json.put(data, "appointment_required", Boolean.TRUE.equals(appointment) || "1".equals(String.valueOf(appointment)) ? 1 : 0);
        Json.put(data, "images", images);
        Json.put(data, "detail_images", details == null ? new JSONArray() : details);

        if (p == null) {
            p = new Product();
            p.id = nextProduct++;
            p.owner = user;
            p.created = System.currentTimeMillis();
            p.stock = variants.isEmpty() ? stock : 0;
            p.variants.addAll(variants);
            products.put(p.id, p);
        } else {
            // Stock is changed by merchant.inventory.adjust only; new variants bring their stock,
            // variants left out are disabled, not deleted.
            Map<String, JSONObject> old = new HashMap<>();
            for (JSONObject v : p.variants) old.put(v.optString("id"), v);
            List<JSONObject> merged = new ArrayList<>();
            boolean added = false;
            for (JSONObject v : variants) {
                JSONObject before = old.remove(v.optString("id"));
                if (before != null) Json.put(v, "stock", before.optInt("stock"));
                else added = true;
                merged.add(v);
            }
            for (JSONObject v : old.values()) merged.add(Json.put(v, "enabled", 0));
            p.variants.clear();
            p.variants.addAll(merged);
            p.version++;
            if (added) p.inventoryVersion++;
        }
        p.data = data;
        return Json.obj("id", p.id, "version", p.version);
    }

    private Object setStatus(Request req, int status) {
        int user = req.user();
        Merchant m = approved(user);
        Product p = own(user, req.num("id", 0));
        if (status == 1 && p.status != 1 && capacity(m)[2] <= 0) throw new ApiException(409, "上架名额已用完，请先下架其他商品");
        p.status = status;
        return Json.obj("id", p.id, "status", p.status);
    }

    private Object delete(Request req) {
        int user = req.user();
        approved(user);
        Product p = own(user, req.num("id", 0));
        if (p.status == 1) throw new ApiException(409, "请先下架商品再删除");
        p.deleted = true;
        return Json.obj("id", p.id);
    }

    private Object adjust(Request req) {
        int user = req.user();
        approved(user);
        Product p = own(user, req.num("product_id", 0));
        if (req.num("inventory_version", -1) != p.inventoryVersion) {
            throw new ApiException(409, "库存已变化，请刷新商品列表后重试");
        }
        String variant = req.str("variant_id");
        JSONObject v = variant(p, variant.isEmpty() ? "default" : variant);
        if (v == null) throw new ApiException(404, "规格不存在或已停用");
        long delta = req.num("delta", 0);
        if (delta == 0) throw new ApiException(400, "请输入调整数量");
        long after = v.optInt("stock") + delta;
        if (after < 0 || after > 1_000_000) throw new ApiException(400, "调整后库存须为 0—1000000");
        addStock(p, v.optString("id"), (int) delta);
        return Json.obj("stock", after, "inventory_version", p.inventoryVersion);
    }

    // ---- drafts ----

    private Object draftList(Request req) {
        int user = req.user();
        approved(user);
        List<JSONObject> rows = new ArrayList<>();
        List<Draft> all = new ArrayList<>(drafts.values());
        all.sort((x, y) -> Long.compare(y.updated, x.updated));
        for (Draft d : all) {
            if (d.user != user) continue;
            String title = text(d.payload, "name");
            rows.add(Json.obj("id", d.id, "version", d.version, "title", title.isEmpty() ? "未命名商品" : title,
                    "updated_at", StubServer.time(d.updated), "payload", d.payload));
        }
        return page(req, rows);
    }

    private Object draftSave(Request req) {
        int user = req.user();
        approved(user);
        JSONObject payload = req.json().optJSONObject("payload");
        if (payload == null) throw new ApiException(400, "草稿内容为空");
        long id = req.num("id", 0);
        Draft d;
        if (id > 0) {
            d = drafts.get((int) id);
            if (d == null || d.user != user) throw new ApiException(404, "草稿不存在");
            if (req.num("version", 0) != d.version) throw new ApiException(409, "草稿已在其他设备更新，请刷新草稿箱");
            d.version++;
        } else {
            d = new Draft();
            d.id = nextDraft++;
            d.user = user;
            drafts.put(d.id, d);
        }
        payload.remove("draft_id");
        payload.remove("draft_version");
        d.payload = payload;
        d.updated = System.currentTimeMillis();
        return Json.obj("id", d.id, "version", d.version);
    }

    private Object draftDelete(Request req) {
        int user = req.user();
        Draft d = drafts.get((int) req.num("id", 0));
        if (d == null || d.user != user) throw new ApiException(404, "草稿不存在");
        drafts.remove(d.id);
        return Json.obj("id", d.id);
    }
}
