// Stand-in for the store's backend, which can't be had here: it serves the calls listed in
// shared/API.md from seed.json and from what earlier calls stored in memory.
package jiwstore.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StoreServer {
    private static final String SYMBOL = "تومان";
    private static final String NO_USER = "کاربر یافت نشد";
    private static final String PENDING = "در انتظار پرداخت";
    private static final String PROCESSING = "در حال انجام";
    private static final String[] REQUEST_STATUS = {"در انتظار تایید", "تایید شده", "انجام شده", "لغو شده"};
    private static final String[] ADDRESS_KEYS = {"first_name", "last_name", "phone", "email", "postcode", "company", "address_1", "address_2", "state"};

    private final HttpServer server;
    private final JSONObject db;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> registerEmails = new HashMap<>();
    private final Random random = new Random();

    private StoreServer(int port) throws IOException, JSONException {
        try (InputStream in = StoreServer.class.getResourceAsStream("seed.json")) {
            db = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        countTerms();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StoreServer start(int port) {
        try {
            return new StoreServer(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("store stand-in failed to start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public static void main(String[] args) {
        StoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            synchronized (this) {
                answer = path.startsWith("/pay/") ? payPage(path.substring(5)) : answer(path, f);
            }
            if (answer == null) {
                status = 404;
                answer = fail("آدرس یافت نشد");
            }
        } catch (RuntimeException e) {
            status = 500;
            answer = fail(String.valueOf(e));
        }
        byte[] out = answer.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (answer instanceof String ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject answer(String path, Map<String, String> f) {
        switch (path) {
            case "/requests/request_register/": return register(f);
            case "/requests/request_login/": return login(f);
            case "/requests/request_auth/": return auth(f);
            case "/cloner-api/register_info": return obj("result", 2, "countries", countries(), "cities", cities());
            case "/cloner-api/profile": return profile(f);
            case "/cloner-api/profile-update": return profileUpdate(f);
            case "/app-api/main-menu": return put(limits(), "sliders", sliders());
            case "/cloner-api/main-menu": return put(limits(), "menu", menu());
            case "/app-api/main-menu-products":
                return obj("result", 2, "products", page(n(f, "taxonomy"), Math.max(1, n(f, "page")), n(f, "limit")));
            case "/cloner-api/search": return search(s(f, "search_key"));
            case "/cloner-api/product": return product(n(f, "product_id"));
            case "/cloner-api/category": return category(n(f, "term_id"));
            case "/cloner-api/order-submit": return orderSubmit(f);
            case "/cloner-api/orders": return orders(f);
            case "/cloner-api/order-pay": return orderPay(f);
            case "/cloner-api/addresses": return addresses(f);
            case "/cloner-api/address-update": return addressUpdate(f);
            case "/cloner-api/gateways": return obj("result", 2, "gateways", arr("gateways"));
            case "/cloner-api/wallet-additional": return walletAdditional(f);
            case "/requests/add_charge/": return addCharge(f);
            case "/cloner-api/wallet-payments": return payments(f);
            case "/cloner-api/find-user-wallet": return findUser(s(f, "identify"));
            case "/cloner-api/transfer-money-wallet": return transfer(f);
            case "/cloner-api/cancel-request": return cancelRequest(f);
            case "/cloner-api/requests": return requests(f);
            case "/cloner-api/request-items": return obj("result", 2, "items", arr("items"));
            case "/cloner-api/new-request": return newRequest(f);
            default: return null;
        }
    }

    // ---- sign-in and profile

    private JSONObject register(Map<String, String> f) {
        String phone = s(f, "phone_number");
        if (phone.isEmpty()) return fail("شماره موبایل را وارد کنید");
        if (userByMobile(phone) != null) return fail("این شماره قبلا ثبت نام کرده است");
        registerEmails.put(phone, s(f, "register_email"));
        return sendCode(phone);
    }

    private JSONObject login(Map<String, String> f) {
        String phone = s(f, "phone_number");
        if (userByMobile(phone) == null) return fail("کاربری با این شماره ثبت نام نکرده است");
        return sendCode(phone);
    }

    private JSONObject sendCode(String phone) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": code " + code);
        return ok("کد تایید ارسال شد");
    }

    private JSONObject auth(Map<String, String> f) {
        String phone = s(f, "phone_number");
        if (phone.isEmpty() || !s(f, "auth_code").equals(codes.get(phone))) return fail("کد تایید اشتباه است");
        JSONObject u = userByMobile(phone);
        if (u == null) {
            String name = s(f, "name");
            int space = name.indexOf(' ');
            String email = s(f, "email").isEmpty() ? registerEmails.getOrDefault(phone, "") : s(f, "email");
            u = obj("ID", nextId(arr("users")), "first_name", space < 0 ? name : name.substring(0, space),
                    "last_name", space < 0 ? "" : name.substring(space + 1).trim(), "display_name", name,
                    "mobile", phone, "email", email, "inventory", 0, "country", n(f, "country"), "city", n(f, "city"), "password", "");
            arr("users").put(u);
        }
        return obj("result", 2, "message", "خوش آمدید", "profile", userJson(u));
    }

    private JSONObject profile(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        if (u == null) return fail(NO_USER);
        JSONObject p = userJson(u);
        put(p, "countries", countries());
        return obj("result", 2, "profile", put(p, "cities", cities()));
    }

    private JSONObject profileUpdate(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        if (u == null) return fail(NO_USER);
        String password = s(f, "new_password"), phone = s(f, "phone_number");
        if (!password.isEmpty() && !s(f, "current_password").equals(u.optString("password")))
            return fail("رمز عبور فعلی اشتباه است");
        JSONObject other = userByMobile(phone);
        if (other != null && other != u) return fail("این شماره متعلق به کاربر دیگری است");
        for (String k : new String[]{"first_name", "last_name", "display_name", "email"})
            if (f.containsKey(k)) put(u, k, s(f, k));
        if (!phone.isEmpty()) put(u, "mobile", phone);
        if (n(f, "country") > 0) put(u, "country", n(f, "country"));
        if (n(f, "city") > 0) put(u, "city", n(f, "city"));
        if (!password.isEmpty()) put(u, "password", password);
        return ok("اطلاعات حساب ذخیره شد");
    }

    private JSONArray countries() {
        JSONArray out = new JSONArray();
        for (JSONObject c : list(arr("countries")))
            out.put(obj("ID", c.optInt("ID"), "title", c.optString("title")));
        return out;
    }

    private JSONObject cities() {
        JSONObject out = new JSONObject();
        for (JSONObject c : list(arr("countries")))
            put(out, String.valueOf(c.optInt("ID")), c.optJSONArray("cities"));
        return out;
    }

    // ---- catalogue

    private JSONObject limits() {
        return copy(db.optJSONObject("limits"), obj("result", 2));
    }

    private JSONArray sliders() {
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr("sliders").length(); i++)
            out.put(termJson(arr("sliders").optInt(i), 3));
        return out;
    }

    private JSONArray menu() {
        JSONArray out = new JSONArray();
        for (JSONObject section : list(arr("menu"))) {
            JSONObject m = copy(section, new JSONObject());
            if (m.optString("type").equals("products")) {
                put(m, "products", page(m.optInt("taxonomy"), 1, m.optInt("limit")));
            } else {
                JSONArray ids = m.optJSONArray("taxonomies"), titles = new JSONArray(), urls = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject t = term(ids.optInt(i));
                    titles.put(t.optString("name"));
                    urls.put(t.optString("image"));
                }
                put(m, "taxonomies_title", titles);
                put(m, "urls", urls);
            }
            out.put(m);
        }
        return out;
    }

    /** Page `page` (from 1) of `limit` products in the term or any term under it. */
    private JSONArray page(int termId, int page, int limit) {
        if (limit <= 0) limit = 10;
        List<JSONObject> all = productsIn(termId);
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++)
            out.put(productJson(all.get(i), null));
        return out;
    }

    private List<JSONObject> productsIn(int termId) {
        Set<Integer> ids = new HashSet<>();
        subtree(termId, ids);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : list(arr("products")))
            if (!Collections.disjoint(termsOf(p), ids)) out.add(p);
        return out;
    }

    private void subtree(int id, Set<Integer> ids) {
        ids.add(id);
        for (JSONObject t : list(arr("terms")))
            if (t.optInt("parent") == id && !ids.contains(t.optInt("id"))) subtree(t.optInt("id"), ids);
    }

    private static Set<Integer> termsOf(JSONObject p) {
        Set<Integer> ids = new HashSet<>();
        for (String k : new String[]{"cats", "tags", "brands"}) ids.addAll(ints(p.optJSONArray(k)));
        for (JSONObject child : list(p.optJSONArray("children"))) ids.add(child.optInt("color"));
        return ids;
    }

    /** Term `count` = how many products carry it (a colour counts through the variants). */
    private void countTerms() {
        for (JSONObject p : list(arr("products")))
            for (int id : termsOf(p)) {
                JSONObject t = term(id);
                if (t != null) put(t, "count", t.optInt("count") + 1);
            }
    }

    private JSONObject search(String key) {
        JSONArray out = new JSONArray();
        for (JSONObject p : list(arr("products")))
            if (p.optString("title").toLowerCase().contains(key.toLowerCase())) out.put(productJson(p, null));
        return obj("result", 2, "products", out);
    }

    private JSONObject product(int id) {
        JSONObject[] found = lookup(id);
        if (found == null) return fail("محصول یافت نشد");
        JSONObject p = found[1] != null ? found[1] : found[0];
        List<Integer> cats = ints(p.optJSONArray("cats"));
        JSONArray related = new JSONArray();
        for (JSONObject q : list(arr("products")))
            if (q != p && !Collections.disjoint(cats, ints(q.optJSONArray("cats")))) related.put(productJson(q, null));
        return obj("result", 2, "product", productJson(p, null), "products", related);
    }

    private JSONObject category(int id) {
        if (term(id) == null) return fail("دسته بندی یافت نشد");
        JSONArray out = new JSONArray();
        for (JSONObject t : list(arr("terms")))
            if (t.optInt("parent") == id) out.put(put(termJson(t.optInt("id"), 3), "products", page(t.optInt("id"), 1, 10)));
        // a term without children lists itself
        if (out.length() == 0) out.put(put(termJson(id, 3), "products", page(id, 1, 10)));
        return obj("result", 2, "categories", out);
    }

    /** A product or variant by id: {item, its parent product or null}. */
    private JSONObject[] lookup(int id) {
        for (JSONObject p : list(arr("products"))) {
            if (p.optInt("id") == id) return new JSONObject[]{p, null};
            for (JSONObject child : list(p.optJSONArray("children")))
                if (child.optInt("id") == id) return new JSONObject[]{child, p};
        }
        return null;
    }

    /** A product as the app reads it; a variant is given with its parent. */
    private JSONObject productJson(JSONObject p, JSONObject parent) {
        JSONObject base = parent == null ? p : parent;
        JSONObject priced = p;
        int stock = p.optInt("stock");
        boolean exists = p.optBoolean("exists", true);
        JSONArray children = new JSONArray(), colors = new JSONArray(), color = new JSONArray();
        List<JSONObject> kids = parent == null ? list(p.optJSONArray("children")) : new ArrayList<>();
        if (!kids.isEmpty()) {
            // a product with variants shows the first variant in stock, its stock is theirs together
            priced = null;
            stock = 0;
            exists = false;
            for (JSONObject k : kids) {
                boolean e = k.optBoolean("exists", true);
                if (priced == null || e && !exists) priced = k;
                exists |= e;
                stock += k.optInt("stock");
                children.put(productJson(k, p));
                colors.put(termJson(k.optInt("color"), 1));
            }
        }
        if (parent != null) color.put(termJson(p.optInt("color"), 3));
        int regular = priced.optInt("regular"), sale = priced.optInt("sale");
        boolean onSale = sale > 0 && sale < regular;
        JSONObject j = obj("product_id", p.optInt("id"), "product_count", 1, "product_price", onSale ? sale : regular,
                "product_sale_price", onSale ? sale : 0, "product_regular_price", regular,
                "product_inventory", stock, "product_exists", exists,
                "product_title", base.optString("title"), "product_description", p.optString("desc"),
                "product_short_description", p.optString("short"), "product_thumbnail", base.optString("thumb"),
                "product_icon_description", p.optString("icon"),
                "product_gallery", p.has("gallery") ? p.opt("gallery") : new JSONArray(),
                "product_children", children, "product_color", color, "product_colors", colors,
                "product_categories", terms(p, "cats", 0), "product_tags", terms(p, "tags", 0), "product_brands", terms(p, "brands", 2));
        List<Integer> cats = ints(p.optJSONArray("cats"));
        if (!cats.isEmpty()) put(j, "product_path", termJson(cats.get(0), 3));
        return j;
    }

    private JSONArray terms(JSONObject p, String key, int kind) {
        JSONArray out = new JSONArray();
        for (int id : ints(p.optJSONArray(key))) out.put(termJson(id, kind));
        return out;
    }

    private JSONObject term(int id) {
        return find(arr("terms"), "id", id);
    }

    /** kind 0: plain term, 1: with color, 2: brand with brand_image_url, 3: category with image, color and parents. */
    private JSONObject termJson(int id, int kind) {
        JSONObject t = term(id);
        if (t == null) return null;
        JSONObject j = obj("term_id", id, "name", t.optString("name"), "slug", t.optString("slug"),
                "taxonomy", t.optString("tax"), "description", t.optString("desc"), "count", t.optInt("count"));
        if (kind == 1 || kind == 3) put(j, "color", t.optString("color"));
        if (kind == 2) put(j, "brand_image_url", t.optString("image"));
        if (kind == 3) {
            put(j, "image_url", t.optString("image"));
            if (t.optInt("parent") > 0) put(j, "parent", termJson(t.optInt("parent"), 3));
        }
        return j;
    }

    // ---- orders

    private JSONObject orderSubmit(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        if (u == null) return fail("ابتدا وارد حساب خود شوید");
        JSONArray lines = new JSONArray();
        Map<Integer, Integer> counted = new HashMap<>();
        int total = 0;
        for (int i = 0; f.containsKey("products[" + i + "]"); i++) {
            JSONObject[] found = lookup(n(f, "products[" + i + "]"));
            if (found == null) return fail("محصول یافت نشد");
            JSONObject item = productJson(found[0], found[1]);
            String title = item.optString("product_title");
            int count = n(f, "counts[" + i + "]"), stock = item.optInt("product_inventory"), price = item.optInt("product_price");
            if (found[0].has("children")) return fail("رنگ " + title + " را انتخاب کنید");
            if (count < 1) return fail("تعداد " + title + " نامعتبر است");
            counted.merge(found[0].optInt("id"), count, Integer::sum);
            // inventory 0 on an existing product means unlimited
            if (!item.optBoolean("product_exists") || stock > 0 && counted.get(found[0].optInt("id")) > stock)
                return fail("موجودی " + title + " کافی نیست");
            lines.put(obj("id", found[0].optInt("id"), "count", count, "price", price));
            total += count * price;
        }
        if (lines.length() == 0) return fail("سبد خرید خالی است");
        int id = nextId(arr("orders"));
        arr("orders").put(obj("ID", id, "user_id", u.optInt("ID"), "status", PENDING, "date", now(),
                "note", s(f, "customer_note"), "total", total, "lines", lines));
        return obj("result", 2, "message", "سفارش ثبت شد", "order", id);
    }

    private JSONObject orders(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        if (u == null) return fail(NO_USER);
        JSONArray out = new JSONArray();
        for (JSONObject o : newestFirst(arr("orders"), u)) {
            JSONArray products = new JSONArray();
            for (JSONObject line : list(o.optJSONArray("lines"))) {
                JSONObject[] found = lookup(line.optInt("id"));
                JSONObject p = productJson(found[0], found[1]);
                put(p, "product_count", line.optInt("count"));
                products.put(put(p, "product_price", line.optInt("price")));
            }
            out.put(obj("ID", o.optInt("ID"), "status", o.optString("status"), "date", o.optString("date"),
                    "total", o.optInt("total"), "products", products));
        }
        return obj("result", 2, "orders", out);
    }

    private JSONObject orderPay(Map<String, String> f) {
        JSONObject o = find(arr("orders"), "ID", n(f, "order_id"));
        if (o == null || o.optInt("user_id") != n(f, "user_id")) return fail("سفارش یافت نشد");
        if (!o.optString("status").equals(PENDING)) return fail("این سفارش قبلا ثبت شده است");
        if (!s(f, "gift_code").isEmpty()) return fail("کد تخفیف معتبر نیست");
        String gateway = s(f, "gateway");
        if (find(arr("gateways"), "key", gateway) == null) return fail("روش پرداخت را انتخاب کنید");
        put(o, "gateway", gateway);
        put(o, "address", s(f, "address"));
        if (gateway.equals("cod")) {
            put(o, "status", PROCESSING);
            return obj("result", 2, "message", "سفارش ثبت شد؛ پرداخت هنگام تحویل", "pay_url", "");
        }
        return obj("result", 2, "message", "در حال انتقال به درگاه پرداخت", "pay_url", url() + "/pay/order-" + o.optInt("ID"));
    }

    /** The stand-in's pay page for "order-ID" or "wallet-ID": it only ever says unpaid. */
    private String payPage(String ref) {
        String[] p = ref.split("-");
        if (p.length != 2 || !p[0].equals("order") && !p[0].equals("wallet")) return null;
        boolean order = p[0].equals("order");
        JSONObject o = find(arr(order ? "orders" : "payments"), "ID", p[1]);
        if (o == null) return null;
        return "<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><meta charset=\"utf-8\"><title>پرداخت</title><body>"
                + "<h3>" + (order ? "سفارش " : "افزایش موجودی ") + p[1] + "</h3><p>مبلغ: "
                + money(o.optInt(order ? "total" : "amount")) + "</p><p>وضعیت: پرداخت نشده</p></body></html>";
    }

    // ---- addresses

    private JSONObject address(JSONObject u, String key) {
        JSONObject all = u.optJSONObject("addresses");
        if (all == null) put(u, "addresses", all = new JSONObject());
        JSONObject a = all.optJSONObject(key);
        if (a == null) put(all, key, a = new JSONObject());
        return a;
    }

    private JSONObject addresses(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        if (u == null) return fail(NO_USER);
        JSONArray out = new JSONArray();
        for (String key : new String[]{"billing", "shipping"}) {
            JSONObject a = address(u, key);
            JSONObject j = obj("key", key, "title", key.equals("billing") ? "آدرس صورتحساب" : "آدرس ارسال");
            for (String k : ADDRESS_KEYS) put(j, k, a.optString(k));
            out.put(j);
        }
        return obj("result", 2, "addresses", out, "states", arr("states"));
    }

    private JSONObject addressUpdate(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        String key = s(f, "load_address");
        if (u == null || !key.equals("billing") && !key.equals("shipping")) return fail("آدرس یافت نشد");
        JSONObject a = address(u, key);
        for (String k : ADDRESS_KEYS)
            if (f.containsKey(key + "_" + k)) put(a, k, s(f, key + "_" + k));
        return ok("آدرس ذخیره شد");
    }

    // ---- wallet

    private JSONObject walletAdditional(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        if (u == null) return fail(NO_USER);
        JSONObject gateway = find(arr("gateways"), "key", s(f, "gateway"));
        if (gateway == null || s(f, "gateway").equals("cod")) return fail("درگاه پرداخت معتبر نیست");
        if (n(f, "price") <= 0) return fail("مبلغ معتبر نیست");
        JSONObject p = payment(u, "افزایش موجودی", n(f, "price"), "در انتظار پرداخت از " + gateway.optString("title"));
        return obj("result", 2, "message", "در حال انتقال به درگاه پرداخت", "pay_url", url() + "/pay/wallet-" + p.optInt("ID"));
    }

    private JSONObject addCharge(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        JSONObject charges = db.optJSONObject("charges");
        String code = s(f, "code");
        if (u == null || !charges.has(code)) return fail("کد شارژ معتبر نیست");
        int value = charges.optInt(code);
        charges.remove(code);
        put(u, "inventory", u.optInt("inventory") + value);
        payment(u, "کد شارژ", value, "شارژ کیف پول با کد " + code);
        return obj("result", 2, "message", "کیف پول شما " + money(value) + " شارژ شد", "inventory", u.optInt("inventory"));
    }

    private JSONObject payments(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        if (u == null) return fail(NO_USER);
        JSONArray out = new JSONArray();
        for (JSONObject p : newestFirst(arr("payments"), u))
            if (p.optString("date").startsWith(s(f, "date")))
                out.put(obj("ID", p.optInt("ID"), "type", p.optString("type"), "amount", money(p.optInt("amount")),
                        "description", p.optString("description"), "date", p.optString("date")));
        return obj("result", 2, "payments", out);
    }

    private JSONObject payment(JSONObject u, String type, int amount, String description) {
        JSONObject p = obj("ID", nextId(arr("payments")), "user_id", u.optInt("ID"), "type", type,
                "amount", amount, "description", description, "date", now());
        arr("payments").put(p);
        return p;
    }

    private JSONObject findUser(String mobile) {
        JSONObject u = userByMobile(mobile);
        return u == null ? fail(NO_USER) : obj("result", 2, "user", userJson(u));
    }

    private JSONObject transfer(Map<String, String> f) {
        JSONObject from = user(n(f, "user_id")), to = user(n(f, "fine_users"));
        String phone = s(f, "phone_number");
        int amount = n(f, "amount");
        if (from == null) return fail(NO_USER);
        if (to == null || to == from) return fail("کاربر گیرنده معتبر نیست");
        if (!phone.equals(from.optString("mobile")) || !s(f, "code").equals(codes.get(phone)))
            return fail("کد تایید اشتباه است");
        if (amount < 1 || amount > from.optInt("inventory")) return fail("موجودی کیف پول کافی نیست");
        JSONObject before = userJson(from);
        put(from, "inventory", from.optInt("inventory") - amount);
        put(to, "inventory", to.optInt("inventory") + amount);
        payment(from, "انتقال وجه", amount, "انتقال به " + to.optString("display_name"));
        payment(to, "دریافت وجه", amount, "دریافت از " + from.optString("display_name"));
        return obj("result", 2, "message", money(amount) + " به " + to.optString("display_name") + " منتقل شد", "user", before);
    }

    // ---- waste pickup requests

    private JSONObject requestJson(JSONObject r) {
        JSONArray lines = new JSONArray();
        double sum = 0;
        for (JSONObject line : list(r.optJSONArray("items"))) {
            JSONObject type = find(arr("items"), "ID", line.optInt("ID"));
            double w = line.optDouble("weight");
            lines.put(type.optString("title") + " " + (w == (long) w ? String.valueOf((long) w) : String.valueOf(w)) + " کیلوگرم");
            sum += type.optInt("price") * w;
        }
        int amount = (int) Math.round(sum), status = r.optInt("status");
        return obj("ID", r.optInt("ID"), "requests", lines, "amount_type_name", "واریز به کیف پول", "address", r.optString("address"),
                "created_at", r.optString("created_at"), "updated_at", r.optString("updated_at"),
                "driver_name", r.optString("driver_name"), "status", status, "status_name", REQUEST_STATUS[status],
                "amount", amount, "country_amount", money(amount), "lat", r.optDouble("lat"), "lng", r.optDouble("lng"));
    }

    private JSONObject requests(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        if (u == null) return fail(NO_USER);
        JSONArray out = new JSONArray();
        for (JSONObject r : newestFirst(arr("requests"), u)) out.put(requestJson(r));
        return obj("result", 2, "requests", out);
    }

    private JSONObject cancelRequest(Map<String, String> f) {
        JSONObject r = find(arr("requests"), "ID", n(f, "request_id"));
        if (r == null || r.optInt("user_id") != n(f, "user_id") || r.optInt("status") >= 2)
            return fail("این درخواست قابل لغو نیست");
        put(r, "status", 3);
        put(r, "updated_at", now());
        return ok("درخواست لغو شد");
    }

    private JSONObject newRequest(Map<String, String> f) {
        JSONObject u = user(n(f, "user_id"));
        if (u == null) return fail(NO_USER);
        JSONArray items = new JSONArray();
        for (int i = 0; f.containsKey("items[" + i + "]"); i++) {
            int type = n(f, "items[" + i + "]");
            double w = d(s(f, "weights[" + i + "]"));
            if (find(arr("items"), "ID", type) == null || !(w > 0)) return fail("نوع یا وزن پسماند معتبر نیست");
            items.put(obj("ID", type, "weight", w));
        }
        if (items.length() == 0) return fail("حداقل یک نوع پسماند را انتخاب کنید");
        double lat = d(s(f, "lat")), lng = d(s(f, "lng"));
        if (Double.isNaN(lat) || Double.isNaN(lng)) return fail("موقعیت را روی نقشه انتخاب کنید");
        JSONObject r;
        boolean edit = n(f, "request_id") > 0;
        if (edit) {
            r = find(arr("requests"), "ID", n(f, "request_id"));
            if (r == null || r.optInt("user_id") != u.optInt("ID")) return fail("درخواست یافت نشد");
            if (r.optInt("status") >= 2) return fail("این درخواست قابل ویرایش نیست");
        } else {
            r = obj("ID", nextId(arr("requests")), "user_id", u.optInt("ID"), "created_at", now(), "driver_name", "", "status", 0);
            arr("requests").put(r);
        }
        put(r, "items", items);
        put(r, "address", s(f, "address"));
        put(r, "lat", lat);
        put(r, "lng", lng);
        put(r, "updated_at", now());
        return ok(edit ? "درخواست ویرایش شد" : "درخواست جمع آوری ثبت شد");
    }

    // ---- helpers

    private JSONObject user(int id) {
        return find(arr("users"), "ID", id);
    }

    private JSONObject userByMobile(String mobile) {
        return mobile.isEmpty() ? null : find(arr("users"), "mobile", mobile);
    }

    private static JSONObject userJson(JSONObject u) {
        JSONObject j = new JSONObject();
        for (String k : new String[]{"ID", "first_name", "last_name", "display_name", "mobile", "email", "inventory"})
            put(j, k, u.opt(k));
        return put(put(put(j, "symbol", SYMBOL), "country", u.optInt("country")), "city", u.optInt("city"));
    }

    private JSONArray arr(String name) {
        JSONArray a = db.optJSONArray(name);
        if (a == null) put(db, name, a = new JSONArray());
        return a;
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    /** The user's entries of a list, newest (last added) first. */
    private static List<JSONObject> newestFirst(JSONArray a, JSONObject u) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(a))
            if (o.optInt("user_id") == u.optInt("ID")) out.add(0, o);
        return out;
    }

    private static List<Integer> ints(JSONArray a) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optInt(i));
        return out;
    }

    private static JSONObject find(JSONArray a, String key, Object value) {
        for (JSONObject o : list(a))
            if (String.valueOf(o.opt(key)).equals(String.valueOf(value))) return o;
        return null;
    }

    private static int nextId(JSONArray a) {
        int max = 0;
        for (JSONObject o : list(a)) max = Math.max(max, o.optInt("ID"));
        return max + 1;
    }

    private static JSONObject copy(JSONObject from, JSONObject to) {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            put(to, k, from.opt(k));
        }
        return to;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    private static JSONObject put(JSONObject j, String key, Object value) {
        try {
            return j.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject ok(String message) {
        return obj("result", 2, "message", message);
    }

    private static JSONObject fail(String message) {
        return obj("result", 1, "message", message);
    }

    private static String money(int amount) {
        return String.format(Locale.US, "%,d", amount) + " " + SYMBOL;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            f.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8).trim());
        }
        return f;
    }

    private static String s(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v;
    }

    private static int n(Map<String, String> f, String key) {
        try {
            return Integer.parseInt(s(f, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double d(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
