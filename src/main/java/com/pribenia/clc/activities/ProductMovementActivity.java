package com.pribenia.clc.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.MovementEntry;
import com.pribenia.clc.api.ProductSummary;
import com.pribenia.clc.helpers.BottomNavHelper;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.models.Sale;
import com.pribenia.clc.models.SaleItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import currency.CurrencyInfo;
import keys.KeyFormatter;
import sorting.MovementComparator;
import ledger.StockLedger;

/**
 * شاشة "حركة الأصناف" — تجمع كل الأصناف المُباعة في الفواتير وتعرض:
 * <ul>
 *   <li>إجمالي الكمية المُباعة لكل صنف.</li>
 *   <li>عدد الفواتير التي ظهر فيها الصنف.</li>
 *   <li>إجمالي القيمة المحصَّلة.</li>
 *   <li>تاريخ آخر حركة (حداثة النشاط).</li>
 * </ul>
 *
 * البيانات محلية من {@link LocalDatabaseHelper}.
 *
 * منطق البيانات:
 * <ul>
 *   <li>تُجلَب الفواتير المحلية عبر {@link LocalDatabaseHelper#getAllSales()}.</li>
 *   <li>تُتخطى الفواتير المحذوفة (بالرقم المحلي أو رقم السيرفر).</li>
 *   <li>عناصر الفاتورة تُؤخذ من items، ويُعتمد itemsJson كـ fallback إن كانت فارغة.</li>
 * </ul>
 */
public class ProductMovementActivity extends AppCompatActivity {

    private LocalDatabaseHelper dbHelper;

    private ListView lv;
    private TextView tvStatProducts, tvStatMovements, tvStatQty, tvStatValue;
    private LinearLayout emptyState;

    private final List<ProductSummary> all      = new ArrayList<>();
    private final List<ProductSummary> filtered = new ArrayList<>();
    private ProductAdapter adapter;

    private String localSymbol   = "ل.س";
    private String foreignSymbol = "$";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and setContentView, so whatever it applies is in place
        // when the layout inflates.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_movement);

        dbHelper = LocalDatabaseHelper.getInstance(this);

        lv             = findViewById(R.id.lv_products);
        tvStatProducts = findViewById(R.id.tv_stat_products);
        tvStatMovements= findViewById(R.id.tv_stat_movements);
        tvStatQty      = findViewById(R.id.tv_stat_qty);
        tvStatValue    = findViewById(R.id.tv_stat_value);
        emptyState     = findViewById(R.id.ll_empty_state);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        CurrencyInfo localCurrency = this.dbHelper.getLocalCurrency();
        CurrencyInfo foreignCurrency = this.dbHelper.getForeignCurrency();
        // A null symbol leaves the default in place.
        if (localCurrency.symbol != null) localSymbol   = localCurrency.symbol;
        if (foreignCurrency.symbol != null) foreignSymbol = foreignCurrency.symbol;

        EditText etSearch = findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Every keystroke re-filters the in-memory list; the database is not read again.
                applyFilter(s.toString().trim());
            }
        });

        adapter = new ProductAdapter();
        lv.setAdapter(adapter);
        // The position indexes "filtered", not "all", because the list shows filtered results.
        lv.setOnItemClickListener((parent, view, position, id) ->
                showMovementsDialog(filtered.get(position)));

        BottomNavHelper.setup(this, "more");
        // This must run after the adapter is set, because loadData ends in applyFilter, which
        // calls adapter.notifyDataSetChanged.
        loadData();
    }

    // ─────────────────────────────────────────────
    // جلب البيانات من الفواتير المحلية وتجميعها
    // ─────────────────────────────────────────────

    private void loadData() {
        // Clearing first keeps a repeated load from duplicating products.
        all.clear();

        StockLedger ledger = this.dbHelper.getSaleAdjustments();
        // ledger.deletedSaleIds holds the ids of deleted invoices. Both local and server ids are looked up
        // in this one set.
        Set<Integer> deleted = ledger.deletedSaleIds;

        List<Sale> sales = dbHelper.getAllSales();
        // This map keeps first-seen order. Collections.sort is stable, so products that compare
        // equal under the comparator keep that order.
        LinkedHashMap<String, ProductSummary> map = new LinkedHashMap<>();
        List<Product> products = new ArrayList<>();
        android.database.Cursor pc = dbHelper.getReadableDatabase().rawQuery("SELECT id, server_id, name FROM products", null);
        while (pc.moveToNext()) { Product p = new Product(); p.id = pc.getInt(0); p.serverId = pc.getInt(1); p.name = pc.getString(2); products.add(p); }
        pc.close();

        for (Sale s : sales) {
            if (deleted.contains(s.id)) continue;
            // The serverId > 0 guard stops an invoice with no server id from matching a deleted
            // entry 0. The deleted set is checked against both local and server ids.
            if (s.serverId > 0 && deleted.contains(s.serverId)) continue;

            // عناصر الفاتورة: القائمة المحمّلة، وإلا تُقرأ من itemsJson
            List<SaleItem> items;
            if (s.items != null && !s.items.isEmpty()) {
                items = s.items;
            } else if (s.itemsJson != null && !s.itemsJson.trim().isEmpty()
                    && !"[]".equals(s.itemsJson.trim())) {
                try {
                    SaleItem[] parsed = dbHelper.gson.fromJson(s.itemsJson, SaleItem[].class);
                    // Gson can return null, for example for the JSON literal null. Both that case
                    // and a parse failure below leave the invoice with no items.
                    if (parsed == null) {
                        items = Collections.emptyList();
                    } else {
                        items = new ArrayList<>(Arrays.asList(parsed));
                    }
                } catch (Exception e) {
                    items = Collections.emptyList();
                }
            } else {
                items = Collections.emptyList();
            }
            // Invoices with no items contribute nothing and are skipped before any lookup.
            if (items == null || items.isEmpty()) continue;

            // الكميات المرتجعة لكل صنف في هذه الفاتورة (المفتاح productId كنص، أو n:الاسم
            // عند غياب الـ ID). تُطرح من عناصر هذه الفاتورة قبل احتسابها في أي مجموعة،
            // ليعكس "الكمية المُباعة" الصافي الفعلي.
            Map<String, Double> returnedRaw = ledger.returnedBySale.get(String.valueOf(s.id));
            // The ledger keys returned items by the id they carry (or "n:" + name); they are
            // brought to the product keys used below.
            Map<String, Double> returnedMap = new HashMap<>();
            if (returnedRaw != null) for (Map.Entry<String, Double> r : returnedRaw.entrySet()) {
                String rk = r.getKey();
                returnedMap.merge(rk.startsWith("n:") ? keyOf(products, 0, rk.substring(2)) : keyOf(products, Integer.parseInt(rk), null), r.getValue(), Double::sum);
            }

            // Only the first 10 characters, the date part, are kept. Shorter or null timestamps
            // give "", which fmtDate shows as a dash.
            String invoiceDate = (s.createdAt != null && s.createdAt.length() >= 10)
                    ? s.createdAt.substring(0, 10) : "";
            // The server number is shown when there is one, otherwise the local id.
            int invoiceNumber = (s.serverId > 0 ? s.serverId : s.id);
            String custName = s.customerName != null ? s.customerName : "";
            // Invoices with no currency are treated as local currency.
            String invoiceCurrency = s.currency != null ? s.currency : "SYP";

            // لا تكرار لنفس الفاتورة ضمن نفس المنتج عند تكرار الصنف نفسه مرتين بالفاتورة
            Set<String> seenInvoiceForProduct = new HashSet<>();

            for (SaleItem it : items) {
                int pid = it.productId;
                String name = (it.productName != null && !it.productName.isEmpty())
                        ? it.productName : "منتج";
                // Zero or negative quantities count as 0 and are then dropped as returned.
                double itemQty = it.quantity > 0 ? it.quantity : 0;
                // One key per product whether the item carries its local id, server id or name.
                String key = keyOf(products, pid, name);
                if (returnedMap.containsKey(key)) {
                    // Returns are clamped at zero. For example, 5 sold with 7 returned gives 0,
                    // and the line is then skipped as fully returned. What this line takes is used
                    // up, so a later line of this product in the invoice gets only the rest.
                    double soldQty = itemQty;
                    itemQty = Math.max(0, itemQty - returnedMap.get(key));
                    returnedMap.merge(key, itemQty - soldQty, Double::sum);
                }
                // تجاهل البنود التي أُرجعت كاملة.
                if (itemQty <= 1e-6) continue;
                double price = it.price;
                // A positive stored subtotal wins, taken in proportion to the quantity left after
                // returns. Otherwise the total is price times the quantity left after returns; for
                // example, price 250 and 4 units left gives 1000.
                double lineTotal = it.subtotal > 0 ? it.subtotal * itemQty / it.quantity : price * itemQty;
                // السعر يُضاف مرة إلى العملة المناسبة بحسب عملة الفاتورة أو العنصر:
                String itemCurrency = it.currency != null ? it.currency.toUpperCase()
                        : invoiceCurrency.toUpperCase();

                ProductSummary g = map.get(key);
                if (g == null) {
                    g = new ProductSummary();
                    g.name = name;
                    map.put(key, g);
                }
                g.totalQty += itemQty;
                // Only an exact "USD" (after upper-casing) goes to the USD total. Every other
                // currency code, including a missing one, is added to the local total.
                if ("USD".equals(itemCurrency)) g.totalUsd += lineTotal;
                else                            g.totalSyp += lineTotal;
                // The dates are "yyyy-MM-dd" strings, so string comparison orders them. An empty
                // invoice date never replaces a non-empty lastDate.
                if (g.lastDate == null || g.lastDate.isEmpty()
                        || invoiceDate.compareTo(g.lastDate) > 0) {
                    g.lastDate = invoiceDate;
                }

                MovementEntry entry = new MovementEntry();
                entry.invoiceNumber = invoiceNumber;
                entry.date = invoiceDate;
                entry.quantity = itemQty;
                entry.currency = itemCurrency;
                entry.total = lineTotal;
                entry.customerName = custName;
                g.lines.add(entry);

                // The seen-set is rebuilt for each sale, so invoiceCount counts invoices, not
                // lines. A product listed twice in one invoice adds two movement lines but only
                // one to the count.
                if (!seenInvoiceForProduct.contains(key)) {
                    seenInvoiceForProduct.add(key);
                    g.invoiceCount++;
                }
            }
        }

        ArrayList<ProductSummary> list = new ArrayList<>(map.values());
        // The products are sorted once here. applyFilter keeps the order of "all", so search
        // results never need re-sorting.
        Collections.sort(list, new MovementComparator(1));
        for (ProductSummary g : list) {
            Collections.sort(g.lines, new MovementComparator(2));
        }

        all.addAll(list);
        // Passing an empty query fills "filtered" with every product and refreshes the stats bar.
        applyFilter("");
    }

    /**
     * The grouping key of an item: "id:" + the local id of its product, found by local id, server
     * id or name (an id and the name both matching wins, then the name, then a server id, then a
     * local id). An item no product matches is grouped by "id:" + its id, or without a
     * positive id by lower-cased name, so unnamed items all fall into the placeholder-name group.
     */
    private static String keyOf(List<Product> products, int pid, String name) {
        Product best = null;
        int bestScore = 0;
        for (Product p : products) {
            int score = (pid > 0 && p.serverId == pid ? 2 : pid > 0 && p.id == pid ? 1 : 0)
                    + (name != null && p.name != null && p.name.trim().equalsIgnoreCase(name.trim()) ? 4 : 0);
            if (score > bestScore) { best = p; bestScore = score; }
        }
        if (best != null) return KeyFormatter.format(best.id, "id:");
        return (pid > 0) ? KeyFormatter.format(pid, "id:") : "n:" + (name != null ? name : "").trim().toLowerCase();
    }

    // ─────────────────────────────────────────────
    // Filter
    // ─────────────────────────────────────────────

    private void applyFilter(String q) {
        filtered.clear();
        // The match is a case-insensitive substring of the name. An empty query keeps every
        // product, and products with no name are hidden by any non-empty query.
        String query = (q == null) ? "" : q.trim().toLowerCase();
        for (ProductSummary g : all) {
            if (!query.isEmpty() && (g.name == null
                    || !g.name.toLowerCase().contains(query))) continue;
            filtered.add(g);
        }
        adapter.notifyDataSetChanged();

        // تحديث شريط الإحصائيات (من القائمة الأصلية النظيفة لا المفلترة)
        int totalProducts   = all.size();
        // The totals are taken from "all", so the stats bar does not change while searching.
        int totalMovements  = 0;
        double totalQty     = 0;
        double totalSyp     = 0;
        double totalUsd     = 0;
        for (ProductSummary g : all) {
            totalMovements += g.lines != null ? g.lines.size() : 0;
            totalQty       += g.totalQty;
            totalSyp       += g.totalSyp;
            totalUsd       += g.totalUsd;
        }

        tvStatProducts.setText(String.valueOf(totalProducts));
        tvStatMovements.setText(String.valueOf(totalMovements));
        tvStatQty.setText(fmtQty(totalQty));
        tvStatValue.setText(fmtMoney(totalSyp, totalUsd));

        // The empty state follows the filtered list, so a search with no matches shows it even
        // when products exist.
        boolean empty = filtered.isEmpty();
        emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        lv.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    // ─────────────────────────────────────────────
    // Adapter لقائمة المنتجات
    // ─────────────────────────────────────────────

    public class ProductAdapter extends BaseAdapter {
        @Override public int getCount() { return filtered.size(); }
        @Override public Object getItem(int i) { return filtered.get(i); }
        /**
         * The position serves as the id, so ids change whenever the filter changes.
         */
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View cv, ViewGroup parent) {
            ProductSummary g = filtered.get(i);
            float dp = getResources().getDisplayMetrics().density;
            int pad  = (int)(12 * dp);
            int pv   = (int)(10 * dp);

            LinearLayout row = new LinearLayout(ProductMovementActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_card_light);
            row.setPadding(pad, pv, pad, pv);

            // النصوص (يمين)
            LinearLayout left = new LinearLayout(ProductMovementActivity.this);
            left.setOrientation(LinearLayout.VERTICAL);
            left.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            TextView tvName = new TextView(ProductMovementActivity.this);
            tvName.setText(g.name);
            tvName.setTextColor(colorTextPrimary());
            tvName.setTextSize(14);
            tvName.setTypeface(null, android.graphics.Typeface.BOLD);
            tvName.setSingleLine(true);
            tvName.setEllipsize(android.text.TextUtils.TruncateAt.END);
            left.addView(tvName);

            TextView tvMeta = new TextView(ProductMovementActivity.this);
            tvMeta.setText("📅 آخر حركة: " + fmtDate(g.lastDate)
                    + " • 🧾 " + g.invoiceCount + " فاتورة");
            tvMeta.setTextColor(colorTextSecondary());
            tvMeta.setTextSize(11);
            left.addView(tvMeta);

            // الكمية والقيمة (شمال)
            LinearLayout right = new LinearLayout(ProductMovementActivity.this);
            right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(Gravity.END);

            TextView tvQty = new TextView(ProductMovementActivity.this);
            tvQty.setText("×" + fmtQty(g.totalQty));
            tvQty.setTextColor(colorAccent());
            tvQty.setTextSize(14);
            tvQty.setTypeface(null, android.graphics.Typeface.BOLD);
            right.addView(tvQty);

            TextView tvVal = new TextView(ProductMovementActivity.this);
            tvVal.setText(fmtMoney(g.totalSyp, g.totalUsd));
            tvVal.setTextColor(colorTextSecondary());
            tvVal.setTextSize(11);
            right.addView(tvVal);

            row.addView(left);
            row.addView(right);
            return row;
        }
    }

    // ─────────────────────────────────────────────
    // تفاصيل حركات منتج واحد (dialog)
    // ─────────────────────────────────────────────

    private void showMovementsDialog(ProductSummary g) {
        float dp = getResources().getDisplayMetrics().density;
        int pad  = (int)(12 * dp);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(pad, pad, pad, pad);

        TextView tvHeader = new TextView(this);
        tvHeader.setText(g.name
                + "\nإجمالي: ×" + fmtQty(g.totalQty)
                + " • " + g.invoiceCount + " فاتورة"
                + " • " + fmtMoney(g.totalSyp, g.totalUsd));
        tvHeader.setTextColor(colorTextPrimary());
        tvHeader.setTextSize(14);
        tvHeader.setGravity(Gravity.CENTER);
        tvHeader.setPadding(0, 0, 0, pad);
        ll.addView(tvHeader);

        if (g.lines == null || g.lines.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("لا توجد حركات مسجلة لهذا المنتج");
            empty.setTextColor(colorTextSecondary());
            empty.setTextSize(13);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, pad, 0, pad);
            ll.addView(empty);
        } else {
            for (MovementEntry line : g.lines) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackgroundResource(R.drawable.bg_card_light);
                row.setPadding(pad, (int)(8*dp), pad, (int)(8*dp));
                LinearLayout.LayoutParams rp =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                rp.bottomMargin = (int)(6 * dp);
                row.setLayoutParams(rp);

                // تفاصيل الحركة (يمين): التاريخ + رقم الفاتورة + الزبون
                LinearLayout detail = new LinearLayout(this);
                detail.setOrientation(LinearLayout.VERTICAL);
                detail.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                TextView tvDate = new TextView(this);
                tvDate.setText("📅 " + fmtDate(line.date));
                tvDate.setTextColor(colorTextPrimary());
                tvDate.setTextSize(13);
                detail.addView(tvDate);

                TextView tvInvoice = new TextView(this);
                StringBuilder invMeta = new StringBuilder("🧾 فاتورة #")
                        .append(line.invoiceNumber);
                invMeta.append(line.customerName != null && !line.customerName.isEmpty()
                        ? " • " + line.customerName : "");
                tvInvoice.setText(invMeta.toString());
                tvInvoice.setTextColor(colorTextSecondary());
                tvInvoice.setTextSize(11);
                detail.addView(tvInvoice);

                // الكمية والسعر (شمال)
                LinearLayout qtyBox = new LinearLayout(this);
                qtyBox.setOrientation(LinearLayout.VERTICAL);
                qtyBox.setGravity(Gravity.END);

                TextView tvQty = new TextView(this);
                tvQty.setText("×" + fmtQty(line.quantity));
                tvQty.setTextColor(colorAccent());
                tvQty.setTextSize(14);
                tvQty.setTypeface(null, android.graphics.Typeface.BOLD);
                qtyBox.addView(tvQty);

                TextView tvLineVal = new TextView(this);
                // العملة المحفوظة في الحركة تحدد خانة المبلغ
                double sypPart = ("USD".equalsIgnoreCase(line.currency)) ? 0 : line.total;
                double usdPart = ("USD".equalsIgnoreCase(line.currency)) ? line.total : 0;
                tvLineVal.setText(fmtMoney(sypPart, usdPart));
                tvLineVal.setTextColor(colorTextSecondary());
                tvLineVal.setTextSize(11);
                qtyBox.addView(tvLineVal);

                row.addView(detail);
                row.addView(qtyBox);
                ll.addView(row);
            }
        }

        ScrollView sv = new ScrollView(this);
        sv.addView(ll);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("🔄 حركة " + g.name);
        builder.setView(sv);
        builder.setPositiveButton("إغلاق", null);
        builder.show();
    }

    // ─────────────────────────────────────────────
    // أدوات التنسيق المحلية
    // ─────────────────────────────────────────────

    /** yyyy-MM-dd → dd/MM/yyyy. يعيد نفس السلسلة عند الفشل. */
    private String fmtDate(String iso) {
        // A null or empty date is shown as a dash.
        if (iso == null || iso.isEmpty()) return "—";
        try {
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
            java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("dd/MM/yyyy", Locale.US);
            return out.format(in.parse(iso));
        } catch (Exception e) {
            // Text that does not parse as yyyy-MM-dd is shown unchanged.
            return iso;
        }
    }

    /** تنسيق كمية بفواصل الآلاف ودون كسور. */
    private String fmtQty(double q) {
        // Quantities are rounded to whole numbers with thousands separators; for example, 1234.6
        // is shown as "1,235".
        return String.format(Locale.US, "%,.0f", q);
    }

    /** إجماليات بالليرة + USD منسقة للعرض في القائمة/الـ dialog. */
    private String fmtMoney(double syp, double usd) {
        StringBuilder sb = new StringBuilder();
        // Zero parts are left out, and if both are zero the result is "0". USD always uses a
        // literal "$" with two decimals, for example "1,500 <local symbol> + $2.50".
        if (syp != 0) sb.append(String.format(Locale.US, "%,.0f %s", syp, localSymbol));
        if (usd != 0) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append(String.format(Locale.US, "$%,.2f", usd));
        }
        if (sb.length() == 0) return "0";
        return sb.toString();
    }

    private int colorAccent()        { return getResources().getColor(R.color.colorAccent); }
    private int colorTextPrimary()   { return getResources().getColor(R.color.text_primary); }
    private int colorTextSecondary() { return getResources().getColor(R.color.text_secondary); }
}
