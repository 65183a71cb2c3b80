/*
 * Runs a JDK HttpServer on the loopback address with one context under /api/, and keeps every
 * record kind as an in-memory map from id to field map, with ids per kind counted up from 1. The
 * handle method checks requests in this order: the unavailable flag, then the login path, then the
 * bearer header. It then parses a JSON object body and calls route while holding the monitor of
 * this object, which is the same lock the public records, add and exchangeRate methods take, so
 * tests and requests see the tables one at a time. The route method builds a key from the method
 * and up to two path segments, with numeric segments turned into "#", and dispatches on it in a
 * switch. Sales, returns and debt payments also change product stock and debt balances. Each reply
 * is written back as Gson JSON, and any RuntimeException becomes a 500 carrying its text.
 */
package com.pribenia.clc.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the shop's server behind ApiService (the real one is not to be had): a small HTTP
 * server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps its records in memory and handles the
 * ApiService routes under /api/. Data routes need a bearer token (any non-empty one, e.g. the
 * trial's); `login` is the licence server and always refuses. Tests: {@code StubServer s =
 * StubServer.start(); StubServer.App.point(ctx, s.baseUrl()); ... s.records("sales"); s.stop();}.
 * Run alone: {@code java -cp <test classpath> com.pribenia.clc.stubs.StubServer [port]}.
 */
public final class StubServer {
   private static final Gson GSON = new GsonBuilder().serializeNulls()
           .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

   private final HttpServer http;
   private final Map<String, Map<Integer, Map<String, Object>>> tables = new HashMap<>();
   private final Map<String, Integer> nextIds = new HashMap<>();
   private double exchangeRate = 0;
   private volatile boolean unavailable;

   private StubServer(int port) throws IOException {
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      http.createContext("/api/", this::handle);
      http.start();
   }

   /** Starts on a free port of 127.0.0.1. */
   public static StubServer start() throws IOException {
      return new StubServer(0);
   }

   public static void main(String[] args) throws IOException {
      StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
      System.out.println(s.baseUrl());
   }

   /** Points the app at a server the way Settings does: the base_url preference. */
   public static final class App {
      public static void point(android.content.Context context, String baseUrl) {
         context.getSharedPreferences("mega_clc_prefs", 0).edit().putString("base_url", baseUrl).commit();
      }
   }

   public String baseUrl() {
      return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
   }

   public void stop() {
      http.stop(0);
   }

   /** While set, every request gets 503, as a server down for maintenance answers. */
   public void setUnavailable(boolean down) {
      unavailable = down;
   }

   /** Copies of the records of one kind (products, customers, sales, debts, print_jobs, ...). */
   public synchronized List<Map<String, Object>> records(String kind) {
      List<Map<String, Object>> out = new ArrayList<>();
      for (Map<String, Object> r : table(kind).values()) out.add(new LinkedHashMap<>(r));
      return out;
   }

   /** Adds a record as a server-side user would; returns it with its new id. */
   public synchronized Map<String, Object> add(String kind, Map<String, Object> fields) {
      return new LinkedHashMap<>(insert(kind, fields));
   }

   public synchronized double exchangeRate() {
      return exchangeRate;
   }

   // ---------------------------------------------------------------- records

   private Map<Integer, Map<String, Object>> table(String kind) {
      return tables.computeIfAbsent(kind, k -> new LinkedHashMap<>());
   }

   private Map<String, Object> insert(String kind, Map<String, Object> fields) {
      int id = nextIds.merge(kind, 1, Integer::sum);
      Map<String, Object> r = new LinkedHashMap<>(fields);
      r.put("id", id);
      r.putIfAbsent("created_at", now());
      table(kind).put(id, r);
      return r;
   }

   private static String now() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
   }

   private static double num(Object o) {
      if (o instanceof Number) return ((Number) o).doubleValue();
      try { return o == null ? 0 : Double.parseDouble(o.toString()); } catch (NumberFormatException e) { return 0; }
   }

   private static int id(Object o) {
      return (int) num(o);
   }

   // ---------------------------------------------------------------- http

   private static final class Reply {
      final int code;
      final Object body;
      Reply(int code, Object body) { this.code = code; this.body = body; }
   }

   private static Reply ok(Object body) { return new Reply(200, body); }
   private static Reply msg(int code, String m) { return new Reply(code, map("message", m)); }
   private static Reply created(Map<String, Object> r) {
      Map<String, Object> m = map("message", "created");
      m.put("id", r.get("id"));
      m.put("data", r);
      return new Reply(201, m);
   }

   private static Map<String, Object> map(String k, Object v) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put(k, v);
      return m;
   }

   private void handle(HttpExchange ex) throws IOException {
      Reply reply;
      try {
         String path = ex.getRequestURI().getPath().substring("/api/".length());
         String auth = ex.getRequestHeaders().getFirst("Authorization");
         String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
         Map<String, String> query = form(ex.getRequestURI().getRawQuery());
         if (unavailable) {
            reply = msg(503, "maintenance");
         } else if (path.equals("login")) {
            reply = msg(401, "invalid credentials");
         } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            reply = msg(401, "unauthenticated");
         } else {
            Map<String, Object> json = body.startsWith("{")
                    ? GSON.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType()) : new HashMap<>();
            synchronized (this) {
               reply = route(ex.getRequestMethod(), path.split("/"), query, json);
            }
         }
      } catch (RuntimeException e) {
         reply = msg(500, String.valueOf(e));
      }
      byte[] out = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(reply.code, out.length);
      try (OutputStream os = ex.getResponseBody()) { os.write(out); }
   }

   private static Map<String, String> form(String raw) {
      Map<String, String> m = new HashMap<>();
      if (raw == null) return m;
      for (String pair : raw.split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                 URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
      return m;
   }

   private Reply route(String method, String[] p, Map<String, String> q, Map<String, Object> b) {
      String key = method + " " + p[0] + (p.length > 1 ? "/" + (p[1].matches("\\d+") ? "#" : p[1]) : "")
              + (p.length > 2 ? "/" + (p[2].matches("\\d+") ? "#" : p[2]) : "");
      int id = p.length > 1 && p[1].matches("\\d+") ? Integer.parseInt(p[1])
              : p.length > 2 && p[2].matches("\\d+") ? Integer.parseInt(p[2]) : 0;
      switch (key) {
         case "POST logout": return msg(200, "logged out");
         case "GET me": return msg(401, "no session");
         case "GET dashboard": return ok(dashboard());
         case "POST exchange-rate":
            exchangeRate = num(b.get("usd_to_syp"));
            return msg(200, "saved");
         case "GET version": {
            List<Map<String, Object>> v = records("version");
            return v.isEmpty() ? msg(404, "no release") : ok(v.get(v.size() - 1));
         }

         case "GET products": return ok(filter("products", r -> matches(q.get("q"), r, "name", "barcode")));
         case "POST products":
            b.putIfAbsent("is_active", true); // a new product is active unless sent otherwise
            return created(insert("products", b));
         case "PUT products/#": return update("products", id, b);
         case "DELETE products/#": return delete("products", id);
         case "GET products/barcode": {
            List<Map<String, Object>> f = filter("products", r -> String.valueOf(q.get("code")).equals(r.get("barcode")));
            return f.isEmpty() ? msg(404, "not found") : ok(f.get(0));
         }

         case "GET customers": return ok(filter("customers", r -> matches(q.get("q"), r, "name", "phone")));
         case "POST customers": return created(insert("customers", b));
         case "PUT customers/#": return update("customers", id, b);
         case "DELETE customers/#": return delete("customers", id);
         case "GET customers/#/sales": return ok(filter("sales", r -> id(r.get("customer_id")) == id));
         case "GET customers/#/debts": return ok(filter("debts", r -> id(r.get("customer_id")) == id));

         case "GET sales": return ok(page(filter("sales", r -> (q.get("date") == null
                 || String.valueOf(r.get("created_at")).startsWith(q.get("date")))
                 && (q.get("customer_id") == null || id(r.get("customer_id")) == id(q.get("customer_id")))), q));
         case "POST sales": return createSale(b);
         case "GET sales/#": {
            Map<String, Object> s = table("sales").get(id);
            return s == null ? msg(404, "not found") : ok(s);
         }
         case "DELETE sales/#": return delete("sales", id);

         case "GET debts": return ok(page(filter("debts", r -> (q.get("status") == null
                 || q.get("status").equals(r.get("status"))) && matches(q.get("q"), r, "customer_name", "customer_phone")), q));
         case "POST debts": return created(insert("debts", newDebt(b)));
         case "DELETE debts/#": return delete("debts", id);
         case "POST debts/pay": return payDebt(id(b.get("debt_id")), num(b.get("pay_usd")), num(b.get("pay_syp")), null, b);
         case "POST debts/settle": {
            Map<String, Object> d = table("debts").get(id(b.get("debt_id")));
            if (d == null) return msg(404, "debt not found");
            return payDebt(id(d.get("id")), num(d.get("remaining_usd")), num(d.get("remaining_syp")), "settle", b);
         }
         case "GET debt_payments": return ok(records("debt_payments"));

         case "GET personal-debts/list": return ok(page(filter("personal_debts", r -> (q.get("status") == null
                 || q.get("status").equals(r.get("status"))) && matches(q.get("q"), r, "person_name", "person_phone")), q));
         case "POST personal-debts/add": {
            Map<String, Object> d = new LinkedHashMap<>(b);
            d.remove("id");
            d.put("paid_amount", 0.0);
            d.put("balance", num(b.get("amount")));
            d.put("status", "pending");
            return created(insert("personal_debts", d));
         }
         case "POST personal-debts/pay": {
            Map<String, Object> d = table("personal_debts").get(id(b.get("id")));
            if (d == null) return msg(404, "not found");
            double paid = num(d.get("paid_amount")) + num(b.get("amount"));
            d.put("paid_amount", paid);
            d.put("balance", Math.max(0, num(d.get("amount")) - paid));
            d.put("status", num(d.get("balance")) <= 0 ? "paid" : "pending");
            return msg(200, "paid");
         }
         case "DELETE personal-debts/remove/#": return delete("personal_debts", id);

         case "GET expenses": return ok(page(filter("expenses", r -> q.get("category") == null
                 || q.get("category").equals(r.get("category"))), q));
         case "POST expenses": return created(insert("expenses", b));
         case "DELETE expenses/#": return delete("expenses", id);

         case "GET returns": return ok(page(records("returns"), q));
         case "POST returns": return createReturn(b);

         case "GET suppliers": return ok(page(filter("suppliers", r -> matches(q.get("search"), r, "name", "phone")), q));
         case "POST suppliers": return created(insert("suppliers", b));
         case "PUT suppliers/#": return update("suppliers", id, b);
         case "DELETE suppliers/#": return delete("suppliers", id);
         case "GET supplier-invoices": return ok(filter("supplier_invoices", r -> q.get("supplier_id") == null
                 || id(r.get("supplier_id")) == id(q.get("supplier_id"))));
         case "POST supplier-invoices": return created(insert("supplier_invoices", b));
         case "DELETE supplier-invoices/#": return delete("supplier_invoices", id);
         case "GET supplier-payments": return ok(filter("supplier_payments", r -> q.get("supplier_id") == null
                 || id(r.get("supplier_id")) == id(q.get("supplier_id"))));
         case "POST supplier-payments": return created(insert("supplier_payments", b));
         case "DELETE supplier-payments/#": return delete("supplier_payments", id);

         case "GET product_bundles": return ok(records("bundles"));
         case "POST product_bundles": return created(insert("bundles", b));
         case "PUT product_bundles/#": return update("bundles", id, b);
         case "DELETE product_bundles/#": return delete("bundles", id);
         case "GET quick-products": {
            List<Map<String, Object>> list = records("quick_products");
            for (Map<String, Object> r : list) r.put("product", table("products").get(id(r.get("product_id"))));
            return ok(list);
         }

         case "GET companies": return ok(map("companies", records("companies")));
         case "POST companies": return created(insert("companies", b));
         case "DELETE companies/#": return delete("companies", id);
         case "GET companies/#/users": return ok(map("users", filter("users", r -> id(r.get("company_id")) == id)));
         case "POST companies/#/users": {
            Map<String, Object> u = new LinkedHashMap<>(b);
            u.put("company_id", id);
            u.remove("password");
            return created(insert("users", u));
         }
         case "PUT users/#": return update("users", id, b);
         case "DELETE users/#": return delete("users", id);

         case "POST backup/upload": return created(insert("backups", b));
         case "POST print-jobs": return created(insert("print_jobs", b));
         default: return msg(404, "no route " + key);
      }
   }

   private List<Map<String, Object>> filter(String kind, Predicate<Map<String, Object>> keep) {
      List<Map<String, Object>> out = records(kind);
      out.removeIf(keep.negate());
      return out;
   }

   private static boolean matches(String needle, Map<String, Object> r, String... fields) {
      if (needle == null || needle.isEmpty()) return true;
      for (String f : fields) if (r.get(f) != null && r.get(f).toString().contains(needle)) return true;
      return false;
   }

   private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> q) {
      int page = q.get("page") == null ? 1 : Math.max(1, id(q.get("page")));
      int per = q.get("per_page") == null ? 50 : Math.max(1, id(q.get("per_page")));
      Map<String, Object> m = map("data", all.subList(Math.min(all.size(), (page - 1) * per), Math.min(all.size(), page * per)));
      m.put("current_page", page);
      m.put("last_page", Math.max(1, (all.size() + per - 1) / per));
      m.put("total", all.size());
      return m;
   }

   private Reply update(String kind, int id, Map<String, Object> b) {
      Map<String, Object> r = table(kind).get(id);
      if (r == null) return msg(404, "not found");
      for (Map.Entry<String, Object> e : b.entrySet()) if (!e.getKey().equals("id")) r.put(e.getKey(), e.getValue());
      return new Reply(200, map("message", "updated"));
   }

   private Reply delete(String kind, int id) {
      return table(kind).remove(id) == null ? msg(404, "not found") : msg(200, "deleted");
   }

   private Map<String, Object> dashboard() {
      String today = now().substring(0, 10);
      double syp = 0, usd = 0;
      int count = 0, pendingDebts = 0;
      for (Map<String, Object> s : table("sales").values()) {
         if (!String.valueOf(s.get("created_at")).startsWith(today)) continue;
         syp += num(s.get("total_syp"));
         usd += num(s.get("total_usd"));
         count++;
      }
      for (Map<String, Object> d : table("debts").values()) if (!"paid".equals(d.get("status"))) pendingDebts++;
      Map<String, Object> m = map("today_sales_syp", syp);
      m.put("today_sales_usd", usd);
      m.put("today_sales_count", count);
      m.put("pending_debts", pendingDebts);
      m.put("total_products", table("products").size());
      m.put("total_customers", table("customers").size());
      m.put("exchange_rate", exchangeRate);
      return m;
   }

   /** A sale: totals from its items when not given, stock taken off, and a debt for the unpaid part. */
   @SuppressWarnings("unchecked")
   private Reply createSale(Map<String, Object> b) {
      List<Object> items = b.get("items") instanceof List ? (List<Object>) b.get("items") : new ArrayList<>();
      double syp = 0, usd = 0;
      for (Object o : items) {
         Map<String, Object> it = (Map<String, Object>) o;
         double sub = num(it.get("quantity")) * num(it.get("price"));
         if ("USD".equals(it.get("currency"))) usd += sub; else syp += sub;
         Map<String, Object> p = table("products").get(id(it.get("product_id")));
         if (p != null) {
            it.putIfAbsent("product_name", p.get("name"));
            p.put("stock", num(p.get("stock")) - num(it.get("quantity")));
         }
      }
      Map<String, Object> sale = new LinkedHashMap<>(b);
      sale.put("total_syp", b.containsKey("total_syp") ? num(b.get("total_syp")) : syp);
      sale.put("total_usd", b.containsKey("total_usd") ? num(b.get("total_usd")) : usd);
      sale.put("items_count", items.size());
      Map<String, Object> c = table("customers").get(id(b.get("customer_id")));
      if (c != null) sale.putIfAbsent("customer_name", c.get("name"));
      Map<String, Object> saved = insert("sales", sale);
      if (Boolean.TRUE.equals(b.get("has_debt"))) {
         Map<String, Object> d = new LinkedHashMap<>();
         d.put("sale_id", saved.get("id"));
         d.put("customer_id", b.get("customer_id"));
         d.put("customer_name", saved.get("customer_name"));
         // The invoice discount (one value) comes off the sale's own currency: SYP unless only USD was sold.
         boolean usdSale = num(saved.get("total_syp")) == 0;
         d.put("amount_syp", num(saved.get("total_syp")) - (usdSale ? 0 : num(b.get("discount_value"))));
         d.put("amount_usd", num(saved.get("total_usd")) - (usdSale ? num(b.get("discount_value")) : 0));
         Map<String, Object> debt = insert("debts", newDebt(d));
         payDebt(id(debt.get("id")), num(b.get("debt_paid_usd")), num(b.get("debt_paid_syp")), null, new HashMap<>());
      }
      return created(saved);
   }

   private Map<String, Object> newDebt(Map<String, Object> b) {
      Map<String, Object> d = new LinkedHashMap<>(b);
      d.put("paid_usd", 0.0);
      d.put("paid_syp", 0.0);
      d.put("remaining_usd", num(b.get("amount_usd")));
      d.put("remaining_syp", num(b.get("amount_syp")));
      d.put("status", "pending");
      return d;
   }

   private Reply payDebt(int debtId, double usd, double syp, String note, Map<String, Object> b) {
      Map<String, Object> d = table("debts").get(debtId);
      if (d == null) return msg(404, "debt not found");
      d.put("paid_usd", num(d.get("paid_usd")) + usd);
      d.put("paid_syp", num(d.get("paid_syp")) + syp);
      d.put("remaining_usd", Math.max(0, num(d.get("amount_usd")) - num(d.get("paid_usd"))));
      d.put("remaining_syp", Math.max(0, num(d.get("amount_syp")) - num(d.get("paid_syp"))));
      d.put("status", num(d.get("remaining_usd")) <= 0.01 && num(d.get("remaining_syp")) <= 1 ? "paid"
              : num(d.get("paid_usd")) > 0 || num(d.get("paid_syp")) > 0 ? "partial" : "pending");
      if (usd == 0 && syp == 0 && note == null) return msg(200, "nothing paid");
      Map<String, Object> pay = map("debt_id", debtId);
      pay.put("paid_usd", usd);
      pay.put("paid_syp", syp);
      pay.put("payment_ref", b.get("payment_ref"));
      pay.put("note", note);
      return created(insert("debt_payments", pay));
   }

   /** A return: stock of its items comes back, the sale's debt shrinks by the returned totals. */
   private Reply createReturn(Map<String, Object> b) {
      Object itemsJson = b.get("items_json");
      if (itemsJson != null) {
         List<Map<String, Object>> items = GSON.fromJson(itemsJson.toString(),
                 new TypeToken<List<Map<String, Object>>>() {}.getType());
         for (Map<String, Object> it : items) {
            Map<String, Object> p = table("products").get(id(it.get("product_id")));
            if (p != null) p.put("stock", num(p.get("stock")) + num(it.get("quantity")));
         }
      }
      for (Map<String, Object> d : table("debts").values()) {
         if (id(d.get("sale_id")) != id(b.get("sale_id")) || id(b.get("sale_id")) == 0) continue;
         d.put("amount_usd", Math.max(0, num(d.get("amount_usd")) - num(b.get("total_usd"))));
         d.put("amount_syp", Math.max(0, num(d.get("amount_syp")) - num(b.get("total_syp"))));
         payDebt(id(d.get("id")), 0, 0, null, b);
      }
      return created(insert("returns", b));
   }
}
