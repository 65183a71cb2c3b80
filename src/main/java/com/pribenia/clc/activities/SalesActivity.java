/*
 * Lists locally stored sales, filters them on screen, and opens a detail dialog for each one, from
 * which the user can share, print, return or delete the invoice. loadSales copies every row from
 * LocalDatabaseHelper into allSales, and filterSales rebuilds the displayed list from it using the
 * source, hour, date and text filters held in fields. showSaleDetail fills in items, product names
 * and debt from the database, or from the server when no items exist locally, then hands the sale
 * to showInvoiceDialog. Returns and deletions change stock, debts and sales rows directly in
 * SQLite, queue a pending_sync entry and reload the list. The static methods at the bottom let the
 * separate listener classes reach the private members.
 */
package com.pribenia.clc.activities;

import app.adapters.SalesAdapter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pribenia.clc.R;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.helpers.BottomNavHelper;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.models.MessageResponse;
import com.pribenia.clc.models.Return;
import com.pribenia.clc.models.Sale;
import com.pribenia.clc.models.SaleItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity holds all screen state in instance fields, so each filter change and reload works
 * on the same lists, which the adapter and the scroll listener also read.
 */
public class SalesActivity extends AppCompatActivity {

    /**
     * The list handed to the adapter at creation. loadSales and filterSales change it in place and
     * never assign a new list, so the adapter keeps seeing the current rows.
     */
    private List<Sale> sales    = new ArrayList<>();
    /**
     * Every sale read from the database on the last load. filterSales reads from it, so clearing a
     * filter restores rows without another query.
     */
    private List<Sale> allSales = new ArrayList<>();
    private SalesAdapter adapter;
    private LocalDatabaseHelper dbHelper;
    private RecyclerView rv;
    private SwipeRefreshLayout swipe;
    private EditText etSearch;
    private TextView tvTotal, btnDate, btnHour;
    /**
     * Paging state read by the scroll listener. loadSales reads every row at once and sets hasMore
     * to false, so the listener's page step does not fire again after a load.
     */
    private int currentPage = 1;
    private boolean loading = false, hasMore = true;
    /**
     * One of "all", "mobile" or "desktop", set by updateSourceFilter from the pressed button's id.
     */
    private String sourceFilter = "all";
    /**
     * -1 turns the hour filter off; 0 to 23 keeps sales whose hour is at most that value.
     */
    private int    hourFilter = -1;
    /**
     * Empty turns the date filter off; otherwise a yyyy-MM-dd string compared with the first ten
     * characters of createdAt.
     */
    private String dateFilter = "";
    /**
     * Sale ids, server or local, that have a stored return. isReturnedSale and the adapter use it.
     */
    private Set<Integer> returnedSaleIds = new HashSet<>();

    @Override
    public void onCreate(Bundle b) {
        // The theme is applied before super.onCreate so the layout inflated next uses it.
        ThemeHelper.applyTheme(this);
        super.onCreate(b);
        setContentView(R.layout.activity_sales);
        // When the license check stops the screen, the method returns before dbHelper is set, and
        // onResume checks for that null before loading.
        if (com.pribenia.clc.helpers.LicenseManager.blockIfExpired(this)) return;

        dbHelper = LocalDatabaseHelper.getInstance(this);
        rv    = findViewById(R.id.rvSales);
        swipe = findViewById(R.id.swipeRefresh);
        tvTotal = findViewById(R.id.tvTotal);

        findViewById(R.id.btnBack).setOnClickListener(new SalesClickListener(this, 0));

        etSearch = findViewById(R.id.etSearch);
        // Each edit re-runs filterSales with the trimmed text, so search is live and uses the
        // current source, hour and date filters.
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c){}
            public void onTextChanged(CharSequence s, int a, int b, int c){}
            public void afterTextChanged(Editable s){ filterSales(s.toString().trim()); }
        });

        btnHour = findViewById(R.id.btnFilterHour);
        btnHour.setOnClickListener(new SalesClickListener(this, 1));

        btnDate = findViewById(R.id.btnFilterDate);
        btnDate.setOnClickListener(new SalesClickListener(this, 2));

        TextView btnAll     = findViewById(R.id.btnFilterAll);
        TextView btnMobile  = findViewById(R.id.btnFilterMobile);
        TextView btnDesktop = findViewById(R.id.btnFilterDesktop);
        // One shared listener serves all three source buttons; it is given all three views so a
        // press can recolour each of them.
        View.OnClickListener sourceF = new MultiClickRouter(this, btnAll, btnMobile, btnDesktop, 5);
        btnAll.setOnClickListener(sourceF);
        btnMobile.setOnClickListener(sourceF);
        btnDesktop.setOnClickListener(sourceF);

        BottomNavHelper.setup(this, "sales");

        // The adapter is built with the same sales list that the filter methods change.
        adapter = new SalesAdapter(sales, new SalesCallback(this));

        LinearLayoutManager lm = new LinearLayoutManager(this);
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) {
                // Asks for the next page once the last visible row is within three rows of the
                // end, only while no load is running and hasMore is set.
                if (!loading && hasMore && lm.findLastVisibleItemPosition() >= sales.size() - 3) { currentPage++; loadSales(false); }
            }
        });

        // A pull-to-refresh is handled by a SalesCallback, the same class given to the adapter.
        swipe.setOnRefreshListener(new SalesCallback(this));

        // فتح فاتورة تلقائياً إذا تم تمرير رقمها
        long openSaleId = getIntent().getLongExtra("EXTRA_SALE_ID", -1);
        // loadSales runs synchronously, so sales is filled before the search. The id is compared
        // with a synced sale's server id and an unsynced sale's local id.
        if (openSaleId > 0) {
            // Paging is reset before the synchronous load, so sales holds the filtered rows when
            // the loop below searches it.
            currentPage = 1; hasMore = true;
            loadSales(true);
            for (Sale s : sales) {
                // The extra is a long and the ids are ints, so the cast compares only the low 32
                // bits of the passed value.
                if ((s.serverId > 0 ? s.serverId : s.id) == (int)openSaleId) {
                    showSaleDetail(s); break;
                }
            }
            // Removing the extra lets onResume reload normally afterwards; while the extra is
            // present onResume skips its reload.
            getIntent().removeExtra("EXTRA_SALE_ID");
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back goes to MainActivity rather than to whatever activity is below this one.
            @Override public void handleOnBackPressed() { goHome(); }
        });
    }

    private void goHome() {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and closes the
        // activities above it, and finish removes this screen.
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i); finish();
    }

    @Override public void onResume() {
        super.onResume();
        // dbHelper is null only when onCreate stopped at the license check, and loading would then
        // fail.
        if (dbHelper==null) return;
        if (getIntent().getLongExtra("EXTRA_SALE_ID",-1)>0) return;
        currentPage=1; hasMore=true; loadSales(true);
    }

    private void filterSales(String q) {
        // Rebuilds the shown list from allSales in one pass; a sale must pass every active filter
        // to be added.
        sales.clear();
        for (Sale s : allSales) {
            // A sale with no source counts as mobile for the mobile filter, while the desktop
            // filter needs the exact value "desktop".
            String src = s.source!=null ? s.source : "mobile";
            if ("mobile".equals(sourceFilter) && !"mobile".equals(src))   continue;
            if ("desktop".equals(sourceFilter) && !"desktop".equals(s.source)) continue;
            // The hour filter keeps sales up to the end of the chosen hour: with filter 14, a sale
            // at 14:59 stays and one at 15:00 is dropped. A sale whose hour cannot be read gives
            // -1 and always passes.
            if (hourFilter >= 0 && hourOfSale(s) > hourFilter)             continue;
            if (!dateFilter.isEmpty() && !dateOfSale(s).equals(dateFilter)) continue;
            // The query is matched case-insensitively against the customer name, and as a plain
            // substring of the shown id and of createdAt. Query "12" matches a sale whose shown id
            // is 1234.
            if (!q.isEmpty()) {
                String ql = q.toLowerCase();
                boolean matchText =
                    (s.customerName != null && s.customerName.toLowerCase().contains(ql)) ||
                    String.valueOf(s.serverId > 0 ? s.serverId : s.id).contains(ql) ||
                    (s.createdAt != null && s.createdAt.contains(ql));
                if (!matchText) continue;
            }
            sales.add(s);
        }
        adapter.notifyDataSetChanged();
        // The count is the number of filtered rows, not of all sales.
        tvTotal.setText("الإجمالي: " + sales.size() + " فاتورة");
    }

    private int hourOfSale(Sale s) {
        // Strings shorter than 13 characters cannot hold a date plus a two-digit hour, so they
        // give -1.
        if (s==null||s.createdAt==null||s.createdAt.length()<13) return -1;
        try {
            // Takes the first two digits that follow a "T" or a space and come before a colon. A
            // time part reading T09:30 gives 9. No match, or a parse error, gives -1.
            Matcher m = Pattern.compile("(?:T| )(\\d{2}):").matcher(s.createdAt);
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch(Exception e) { return -1; }
    }

    private String dateOfSale(Sale s) {
        // Takes the first ten characters, the yyyy-MM-dd part of a timestamp, or "" when the value
        // is missing or too short, which no active date filter equals.
        return (s!=null && s.createdAt!=null && s.createdAt.length()>=10)
                ? s.createdAt.substring(0,10) : "";
    }

    /**
     * Reads every sale from the database in one synchronous call, so the flags are set and cleared
     * around it in the same step.
     */
    private void loadSales(boolean replace) {
        loading = true;
        // Whatever replace is, both lists end up holding every sale returned here, and filterSales
        // then narrows sales.
        ArrayList<Sale> list = dbHelper.getAllSales();
        swipe.setRefreshing(false); loading = false;
        if (replace) sales.clear();
        allSales.clear(); allSales.addAll(list);
        sales.clear();    sales.addAll(list);
        // The returned-sale ids are read again on each load, so a return made just before the
        // reload shows at once.
        returnedSaleIds = dbHelper.getSaleIdsWithReturns();
        adapter.selectedIds = returnedSaleIds; // نستخدم selectedIds لتمرير القيمة
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        // All rows are loaded at once, so no further page is requested.
        hasMore = false;
        tvTotal.setText("الإجمالي: " + list.size() + " فاتورة");
        // Applies the current search text and filters to the fresh rows, which also replaces the
        // total label set just above with the filtered count.
        filterSales(etSearch.getText().toString().trim());
    }

    private boolean isReturnedSale(Sale s) {
        if (s==null) return false;
        // The set may hold server or local ids, so both are checked, and only positive ones. A
        // return names its sale by server id when the sale had one, so a local id counts only
        // when no sale holds it as its server id.
        return (s.serverId > 0 && returnedSaleIds.contains(s.serverId)) ||
               (s.id       > 0 && returnedSaleIds.contains(s.id)
                       && dbHelper.checkServerIdExists(s.id, "sales") == 0);
    }

    /**
     * Draws the invoice text onto one A4 page measured in points (595 by 842), writes it to the
     * cache directory and offers it through the share chooser.
     */
    private void generateAndSharePdf(Sale s, String invoiceText) {
        PdfDocument doc = new PdfDocument();
        PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(595,842,1).create());
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint(); paint.setTextSize(14); paint.setColor(Color.BLACK);

        float y = 60;
        Bitmap logo = SettingsActivity.getLogoBitmap(this);
        if (logo != null) {
            // The logo is scaled to 100 units wide with its height kept in proportion, and centred
            // by starting 50 left of the page middle. A 400 by 200 logo gives ratio 0.25, height
            // 50, and text starting at y 100.
            float ratio = (float)100 / logo.getWidth();
            int h = (int)(logo.getHeight() * ratio);
            Bitmap scaled = Bitmap.createScaledBitmap(logo, 100, h, true);
            canvas.drawBitmap(scaled, (float)595/2 - 50, 20, paint);
            y = h + 50;
        }

        // Each line is drawn 22 units below the previous one; drawing stops once the next baseline
        // would pass 800, and the lines after that are not on the page.
        for (String line : invoiceText.split("\n")) {
            canvas.drawText(line, 40, y, paint);
            y += 22;
            if (y > 800) break;
        }

        doc.finishPage(page);
        // The file name holds the shown id, so sharing the same sale again overwrites the earlier
        // file.
        File file = new File(getCacheDir(), "invoice_" + (s.serverId > 0 ? s.serverId : s.id) + ".pdf");
        try {
            FileOutputStream out = new FileOutputStream(file);
            doc.writeTo(out);
            out.close();
            doc.close();
            // The authority is the package name plus ".fileprovider"; it must match a provider
            // declared for the app, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the app picked in the chooser open the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "مشاركة الفاتورة"));
        } catch (IOException e) {
            Toast.makeText(this, "خطأ في إنشاء PDF", Toast.LENGTH_SHORT).show();
            doc.close();
        }
    }

    /**
     * Builds the invoice dialog from the layout, filling the header, parties, item rows, totals
     * and debt from the sale, then wires the action buttons.
     */
    private void showInvoiceDialog(Sale s) {
        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_invoice, null);

        // A sale that already has a return hides its delete and return buttons and shows the
        // returned badge instead.
        if (isReturnedSale(s)) {
            dv.findViewById(R.id.btnDeleteInvoice).setVisibility(View.GONE);
            dv.findViewById(R.id.btnReturnInvoice).setVisibility(View.GONE);
            dv.findViewById(R.id.llReturnedBadge).setVisibility(View.VISIBLE);
        }
        ((TextView)dv.findViewById(R.id.tvInvoiceNum)).setText("فاتورة #" + (s.serverId>0?s.serverId:s.id));
        ((TextView)dv.findViewById(R.id.tvInvoiceDate)).setText(s.createdAt!=null?s.createdAt.substring(0,10):"-");

        // The phone is shown only inside the customer section, so a phone without a customer name
        // is not displayed.
        if (s.customerName!=null && !s.customerName.isEmpty()) {
            dv.findViewById(R.id.llCustomerSection).setVisibility(View.VISIBLE);
            ((TextView)dv.findViewById(R.id.tvCustomerName)).setText(s.customerName);
            if (s.customerPhone!=null && !s.customerPhone.isEmpty()) {
                TextView tvPhone = dv.findViewById(R.id.tvCustomerPhone);
                tvPhone.setVisibility(View.VISIBLE);
                tvPhone.setText("📞 " + s.customerPhone);
            }
        }
        if (s.sellerName!=null && !s.sellerName.isEmpty()) {
            dv.findViewById(R.id.llSellerSection).setVisibility(View.VISIBLE);
            ((TextView)dv.findViewById(R.id.tvSellerName)).setText(s.sellerName);
        }

        LinearLayout lla = dv.findViewById(R.id.llInvoiceItems);
        // Item totals are summed per currency here and take priority over the sale's stored totals
        // below.
        double calcSyp=0, calcUsd=0;
        if (s.items!=null) {
            for (int i=0; i<s.items.size(); i++) {
                SaleItem item = s.items.get(i);
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(dp(12), dp(10), dp(12), dp(10));
                // Even and odd rows use two backgrounds to alternate the shading.
                row.setBackgroundResource(i%2==0 ? R.drawable.bg_invoice_row : R.drawable.bg_invoice_row_alt);
                row.setGravity(Gravity.CENTER_VERTICAL);

                // Layout weights 3, 1, 1.5 and 2 split the row among name, quantity, unit price
                // and line total.
                TextView n = new TextView(this); n.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,3f));
                n.setText(item.productName); n.setTextColor(0xFF1F2937); n.setTextSize(14); n.setTypeface(null, Typeface.BOLD);

                TextView q = new TextView(this); q.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
                q.setText(String.valueOf(item.quantity)); q.setTextColor(0xFF4F46E5); q.setTextSize(14); q.setTypeface(null, Typeface.BOLD);
                q.setGravity(Gravity.CENTER);

                TextView p = new TextView(this); p.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1.5f));
                // The item's currency wins, then the sale's, then SYP. USD values show two
                // decimals with a dollar sign; others are rounded to whole numbers with grouping.
                String cur = item.currency!=null ? item.currency : (s.currency!=null?s.currency:"SYP");
                if ("USD".equals(cur)) p.setText("$"+String.format("%.2f", item.price));
                else p.setText(String.format("%,.0f", item.price));
                p.setTextColor(0xFF6B7280); p.setTextSize(13); p.setGravity(Gravity.CENTER);

                double rowTot = item.price * item.quantity;
                TextView t = new TextView(this); t.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,2f));
                if ("USD".equals(cur)) { t.setText("$"+String.format("%.2f",rowTot)); calcUsd+=rowTot; }
                else { t.setText(String.format("%,.0f",rowTot)+" ل.س"); calcSyp+=rowTot; }
                t.setTextColor(0xFF059669); t.setTextSize(14); t.setTypeface(null,Typeface.BOLD);
                t.setGravity(Gravity.END);

                row.addView(n); row.addView(q); row.addView(p); row.addView(t);
                lla.addView(row);
            }
        }

        TextView tvDisc = dv.findViewById(R.id.tvDiscountInInvoice);
        StringBuilder dt = new StringBuilder();
        // When no items gave a sum for a currency, the stored total is used. Net is that amount
        // minus the discount, floored at 0: items 3 × 1500 SYP with a 500 discount show 4500
        // before and 4000 net.
        double displayPreSyp = calcSyp>0? calcSyp : s.totalSyp;
        double displayPreUsd = calcUsd>0? calcUsd : s.totalUsd;
        double displayNetSyp = Math.max(0, displayPreSyp - s.discountSyp);
        double displayNetUsd = Math.max(0, displayPreUsd - s.discountUsd);

        // The SYP line appears when items had a SYP sum or a SYP discount exists; the USD line
        // follows the same rule.
        if (calcSyp>0 || s.discountSyp>0) {
            dt.append("ل.س قبل الحسم: "+String.format("%,.0f", displayPreSyp));
            if (s.discountSyp>0) dt.append("  |  الحسم: "+String.format("%,.0f",s.discountSyp));
            dt.append("\n");
        }
        if (calcUsd>0 || s.discountUsd>0) {
            dt.append("$ قبل الحسم: "+String.format("%.2f",displayPreUsd));
            if (s.discountUsd>0) dt.append("  |  الحسم: $"+String.format("%.2f",s.discountUsd));
        }

        if (dt.length()>0) { tvDisc.setVisibility(View.VISIBLE); tvDisc.setText(dt.toString().trim()); }

        // Each net total row is shown only when its amount is above 0, so a fully discounted
        // currency stays hidden.
        if (displayNetSyp>0) { dv.findViewById(R.id.llTotalSypRow).setVisibility(View.VISIBLE); ((TextView)dv.findViewById(R.id.tvInvoiceTotalSyp)).setText(String.format("%,.0f",displayNetSyp)+" ل.س"); }
        if (displayNetUsd>0) { dv.findViewById(R.id.llTotalUsdRow).setVisibility(View.VISIBLE); ((TextView)dv.findViewById(R.id.tvInvoiceTotalUsd)).setText("$"+String.format("%.2f",displayNetUsd)); }

        // The debt section shows the status and only the positive remaining amounts.
        if (s.debt!=null) {
            dv.findViewById(R.id.llDebtSection).setVisibility(View.VISIBLE);
            ((TextView)dv.findViewById(R.id.tvDebtStatus)).setText("الحالة: " + s.debt.status);
            StringBuilder debtText = new StringBuilder();
            if (s.debt.remainingSyp>0) debtText.append("المتبقي: "+String.format("%,.0f",s.debt.remainingSyp)+" ل.س  ");
            if (s.debt.remainingUsd>0) debtText.append("المتبقي: $"+String.format("%.2f",s.debt.remainingUsd));
            ((TextView)dv.findViewById(R.id.tvDebtRemaining)).setText(debtText.toString());
        }

        // The plain text is built once and shared by the PDF share and the print buttons.
        String invoiceText = buildInvoiceText(s);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dv);
        AlertDialog dialog = builder.create();

        // The first set of share, print and copy buttons is hidden; only the second set gets
        // listeners.
        dv.findViewById(R.id.btnShareTelegram).setVisibility(View.GONE);
        dv.findViewById(R.id.btnShareWhatsapp).setVisibility(View.GONE);
        dv.findViewById(R.id.btnPrintToDesktop).setVisibility(View.GONE);
        dv.findViewById(R.id.btnCopyInvoice).setVisibility(View.GONE);

        dv.findViewById(R.id.btnShareTelegram2).setOnClickListener(new SalesItemRouter(this, s, invoiceText, 0));
        dv.findViewById(R.id.btnPrintToDesktop2).setOnClickListener(new SalesItemRouter(this, s, invoiceText, 1));

        // The delete and return listeners receive the dialog, and the static entry points they
        // match dismiss it before starting the action.
        dv.findViewById(R.id.btnDeleteInvoice).setOnClickListener(new SalesEntryRouter(this, dialog, s, 0));
        dv.findViewById(R.id.btnReturnInvoice).setOnClickListener(new SalesEntryRouter(this, dialog, s, 1));

        dialog.show();
        // The window is sized after show, when getWindow returns the dialog's window.
        if (dialog.getWindow()!=null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The width is 92% of the screen, and the height wraps the content.
            dialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*0.92), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Prints through the system print manager, using an adapter that draws the same page as
     * generateAndSharePdf.
     */
    private void printInvoice(Sale s, String invoiceText) {
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        pm.print("Invoice_" + (s.serverId > 0 ? s.serverId : s.id), new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c, LayoutResultCallback cb, Bundle b) {
                // Layout always reports one page whatever attributes are passed, and the true flag
                // marks the content as changed.
                cb.onLayoutFinished(new PrintDocumentInfo.Builder("invoice_" + (s.serverId > 0 ? s.serverId : s.id) + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1).build(), true);
            }
            @Override
            public void onWrite(PageRange[] r, ParcelFileDescriptor d, CancellationSignal c, WriteResultCallback cb) {
                // The page is drawn again on each write call, with the same logo scaling and line
                // spacing as the share path.
                PdfDocument doc = new PdfDocument();
                PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(595,842,1).create());
                Canvas canvas = page.getCanvas(); Paint paint = new Paint(); paint.setTextSize(14); paint.setColor(Color.BLACK);
                
                float y = 60;
                Bitmap logo = SettingsActivity.getLogoBitmap(SalesActivity.this);
                if (logo != null) {
                    float ratio = (float)100 / logo.getWidth();
                    int h = (int)(logo.getHeight() * ratio);
                    Bitmap scaled = Bitmap.createScaledBitmap(logo, 100, h, true);
                    canvas.drawBitmap(scaled, (float)595/2 - 50, 20, paint);
                    y = h + 50;
                }

                for (String line : invoiceText.split("\n")) { canvas.drawText(line, 40, y, paint); y += 22; if (y > 800) break; }
                doc.finishPage(page);
                // Writes to the descriptor the framework supplied and reports all pages written
                // whatever ranges were asked for; an IOException reports failure with its message
                // instead.
                try { doc.writeTo(new FileOutputStream(d.getFileDescriptor())); cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES}); }
                catch (IOException e) { cb.onWriteFailed(e.getMessage()); }
                doc.close();
            }
        }, null);
    }

    /**
     * Produces a plain-text invoice: an optional company header, the sale header, one line per
     * item and totals per currency, with debt lines when a debt is attached.
     */
    private String buildInvoiceText(Sale s) {
        StringBuilder sb = new StringBuilder();
        
        // Add Header from Settings
        String cName = SettingsActivity.getCompanyName(this);
        String cPhone = SettingsActivity.getCompanyPhone(this);
        // The company block is added only when the name or phone is set, and each line only when
        // its own value is non-empty.
        if (!cName.isEmpty() || !cPhone.isEmpty()) {
            sb.append("===========================\n");
            if (!cName.isEmpty()) sb.append("   ").append(cName).append("\n");
            if (!cPhone.isEmpty()) sb.append("   📞 ").append(cPhone).append("\n");
        }

        sb.append("===========================\n");
        sb.append("       فاتورة مبيعات       \n");
        sb.append("===========================\n");
        sb.append("فاتورة #").append(s.serverId>0?s.serverId:s.id).append("\n");
        sb.append("التاريخ: ").append(s.createdAt!=null?s.createdAt.substring(0,10):"-").append("\n");
        if (s.customerName!=null && !s.customerName.isEmpty()) sb.append("العميل: ").append(s.customerName).append("\n");
        if (s.sellerName  !=null && !s.sellerName.isEmpty())   sb.append("البائع: ").append(s.sellerName).append("\n");
        sb.append("---------------------------\n");
        double rawSyp=0, rawUsd=0;
        if (s.items!=null) {
            for (SaleItem item: s.items) {
                // Currency falls back from item to sale to SYP, as in the dialog, so both views
                // place an item in the same currency.
                String cur = item.currency!=null?item.currency:(s.currency!=null?s.currency:"SYP");
                double rt = item.price*item.quantity;
                sb.append(item.productName).append(" × ").append(item.quantity);
                if ("USD".equals(cur)) { sb.append(" @ $").append(String.format("%.2f",item.price)).append(" = $").append(String.format("%.2f",rt)); rawUsd+=rt; }
                else { sb.append(" @ ").append(String.format("%,.0f",item.price)).append(" ل.س = ").append(String.format("%,.0f",rt)).append(" ل.س"); rawSyp+=rt; }
                sb.append("\n");
            }
        }
        sb.append("---------------------------\n");
        // Same rule as the dialog: the item sum, or the stored total when there is none, minus the
        // discount and floored at 0. A USD sale of 2 × 12.50 with a 5 discount prints 25.00 and
        // net 20.00.
        double preSyp = rawSyp>0?rawSyp:s.totalSyp;
        double preUsd = rawUsd>0?rawUsd:s.totalUsd;
        double finSyp = Math.max(0, preSyp - s.discountSyp);
        double finUsd = Math.max(0, preUsd - s.discountUsd);

        // The product total line appears only when items gave a sum, while the net line can also
        // come from the stored total.
        if (rawSyp>0)     sb.append("إجمالي المنتجات: ").append(String.format("%,.0f",rawSyp)).append(" ل.س\n");
        if (s.discountSyp>0) sb.append("الحسم: ").append(String.format("%,.0f",s.discountSyp)).append(" ل.س\n");
        if (finSyp>0)     sb.append("الصافي: ").append(String.format("%,.0f",finSyp)).append(" ل.س\n");

        if (rawUsd>0)     sb.append("إجمالي المنتجات: $").append(String.format("%.2f",rawUsd)).append("\n");
        if (s.discountUsd>0) sb.append("الحسم: $").append(String.format("%.2f",s.discountUsd)).append("\n");
        if (finUsd>0)     sb.append("الصافي: $").append(String.format("%.2f",finUsd)).append("\n");

        if (s.debt!=null) {
            sb.append("---------------------------\n");
            sb.append("⚠ دين - ").append(s.debt.status).append("\n");
            if (s.debt.remainingSyp>0) sb.append("المتبقي: ").append(String.format("%,.0f",s.debt.remainingSyp)).append(" ل.س\n");
            if (s.debt.remainingUsd>0) sb.append("المتبقي: $").append(String.format("%.2f",s.debt.remainingUsd)).append("\n");
        }
        sb.append("===========================\n");
        return sb.toString();
    }

    private void showSaleDetail(Sale s) {
        // A stored JSON item list replaces s.items; unreadable JSON leaves an empty list, which
        // then leads to the server fetch below when the sale has a server id.
        if (s.itemsJson!=null && !s.itemsJson.isEmpty()) {
            try {
                Type t = new TypeToken<List<SaleItem>>(){}.getType();
                s.items = new Gson().fromJson(s.itemsJson, t);
            } catch(Exception e) { s.items = new ArrayList<>(); }
        }
        // Resolve Product IDs to Names using local database
        if (s.items != null) {
            // An empty search is used to read all products, and each one is mapped by its local id
            // and also by its server id.
            ArrayList<com.pribenia.clc.models.Product> allProducts = dbHelper.searchProducts("");
            java.util.HashMap<Integer, String> nameMap = new java.util.HashMap<>();
            for (com.pribenia.clc.models.Product p : allProducts) {
                nameMap.put(p.id, p.name);
                // When one product's local id equals another's server id, the map keeps whichever
                // was put last.
                if (p.serverId > 0) nameMap.put(p.serverId, p.name);
            }
            for (SaleItem item : s.items) {
                // Only items without a name are filled in; an item with a positive id that matches
                // no product gets a placeholder with its id, and items with no positive id stay
                // unnamed.
                if (item.productName == null || item.productName.isEmpty()) {
                    if (item.productId > 0) {
                        String name = nameMap.get(item.productId);
                        if (name != null) item.productName = name;
                        else item.productName = "منتج #" + item.productId;
                    }
                }
            }
        }
        // The debt is matched by a synced sale's server id (else the local id), and the first match is used.
        for (Debt d : dbHelper.getAllDebts()) { if (d.saleId.intValue()==(s.serverId>0 ? s.serverId : s.id)) { s.debt=d; break; } }
        // Fetch full details from the server when no items are available locally
        if ((s.items == null || s.items.isEmpty()) && s.serverId > 0) {
                // Retrofit delivers the callback on the main thread on Android, so the dialog is
                // shown straight from it.
                ApiClientFactory.getApiService(this).saleDetail(s.serverId).enqueue(new Callback<Sale>() {
                @Override public void onResponse(Call<Sale> call, Response<Sale> r) {
                    if (r.isSuccessful() && r.body()!=null) {
                        Sale full = r.body();
                        // The server copy keeps the local row id, and blank server fields take the
                        // local values, so the dialog shows the same data as the list plus the
                        // fetched items.
                        full.id = s.id; if (full.serverId<=0) full.serverId=s.serverId;
                        if (full.customerName  == null || full.customerName.isEmpty())  full.customerName  = s.customerName;
                        if (full.customerPhone == null || full.customerPhone.isEmpty()) full.customerPhone = s.customerPhone;
                        if (full.sellerName    == null || full.sellerName.isEmpty())    full.sellerName    = s.sellerName;
                        if (full.createdAt     == null || full.createdAt.isEmpty())     full.createdAt     = s.createdAt;
                        if (full.debt == null) full.debt = s.debt;
                        // Save server-side items to local DB
                        if (s.serverId > 0) {
                            android.content.ContentValues cv = new android.content.ContentValues();
                            if (full.customerPhone != null) cv.put("customer_phone", full.customerPhone);
                            if (full.discountType  != null) cv.put("discount_type",  full.discountType);
                            cv.put("discount_usd", full.discountUsd);
                            cv.put("discount_syp", full.discountSyp);
                            if (full.items != null) {
                                // Items already parsed from the response are stored as JSON
                                // through dbHelper's Gson; a serialization error just leaves
                                // items_json out of the update.
                                try { cv.put("items_json", dbHelper.gson.toJson(full.items)); } catch(Exception ignored) {}
                            } else if (full.itemsJson != null) {
                                cv.put("items_json", full.itemsJson);
                            }
                            dbHelper.getWritableDatabase().update("sales", cv, "server_id=?", new String[]{String.valueOf(s.serverId)});
                        }
                        showInvoiceDialog(full);
                    } else {
                        // A failed or empty response falls back to the local sale, so the dialog
                        // still opens.
                        showInvoiceDialog(s);
                    }
                }
                @Override public void onFailure(Call<Sale> call, Throwable t) { showInvoiceDialog(s); }
                });
        } else {
            showInvoiceDialog(s);
        }
    }

    /**
     * Converts dp to pixels, truncating: 12 dp at density 2.75 gives 33 pixels.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }

    private void showHourFilterDialog() {
        // Indices 0 to 23 are hours and index 24 turns the filter off; applyHourFilter relies on
        // this order.
        String[] opts = new String[25];
        for (int i=0; i<24; i++) {
            // 24-hour index to 12-hour label: 0 becomes 12 with the first suffix, 13 becomes 1
            // with the second, 12 becomes 12 with the second.
            int h12 = i % 12;
            if (h12 == 0) h12 = 12;
            String suffix = i < 12 ? "ص" : "م";
            opts[i] = "حتى " + h12 + ":00 " + suffix;
        }
        opts[24] = "كل الساعات";
        showOptionsListDialog("⏰ عرض الفواتير حتى الساعة", opts, new SalesIntRouter(this, 1));
    }

    private void applyHourFilter(int w) {
        // Index 24 is the "all hours" entry and maps to -1; any other index is used as the hour
        // itself.
        hourFilter = (w==24) ? -1 : w;
        btnHour.setText(hourFilter>=0
                ? "⏰ حتى " + (hourFilter%12==0?12:hourFilter%12) + ":00 " + (hourFilter<12?"ص":"م")
                : "⏰ الساعة");
        btnHour.setBackgroundResource(hourFilter>=0 ? R.drawable.bg_search_focused : R.drawable.bg_search);
        btnHour.setTextColor(hourFilter>=0 ? Color.WHITE : 0xFFB0BEC5);
        filterSales(etSearch.getText().toString().trim());
    }

    private void showDateFilterDialog() {
        // With no active date there is one option, a date choice; with one there are two, pick
        // another or clear. onDateFilterChosen maps these indices.
        String[] opts = dateFilter.isEmpty()
                ? new String[]{"اختيار تاريخ"}
                : new String[]{"اختيار تاريخ آخر", "كل التواريخ"};
        String title = "📅 فلترة حسب التاريخ" + (dateFilter.isEmpty() ? "" : " (نشط: " + dateFilter + ")");
        showOptionsListDialog(title, opts, new SalesIntRouter(this, 0));
    }

    private void onDateFilterChosen(int w) {
            // Index 0, or any index while no date is set, opens the picker; otherwise the date
            // filter is cleared and the list refiltered.
            if (w==0 || dateFilter.isEmpty()) { openDatePicker(); }
            else { dateFilter = ""; updateDateBtn(); filterSales(etSearch.getText().toString().trim()); }
    }

    private void openDatePicker() {
        Dialog sd = new Dialog(this);
        sd.setContentView(R.layout.dialog_date_picker);
        if (sd.getWindow()!=null) {
            sd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            sd.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // The picker opens on the active filter date, or on today when none is set or it cannot be
        // parsed.
        DatePicker dp = sd.findViewById(R.id.datePicker);
        Calendar cal = Calendar.getInstance();
        if (!dateFilter.isEmpty()) {
            // Calendar months start at 0, so the stored month is lowered by one before setting.
            try { String[] p=dateFilter.split("-"); cal.set(Integer.parseInt(p[0]),Integer.parseInt(p[1])-1,Integer.parseInt(p[2])); }
            catch(Exception ignored){}
        }
        dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        sd.findViewById(R.id.btnDateConfirm).setOnClickListener(new MultiActionClickListener(this, dp, sd, 4));
        sd.findViewById(R.id.btnDateCancel).setOnClickListener(new DialogActionRouter(sd, 29));
        sd.show();
    }

    private void onDatePicked(DatePicker dp, Dialog sd) {
        // Locale.US keeps ASCII digits, so the string compares equal to the date part of
        // createdAt; getMonth is 0-based, hence the +1.
        dateFilter = String.format(java.util.Locale.US, "%04d-%02d-%02d",
                dp.getYear(), dp.getMonth()+1, dp.getDayOfMonth());
        sd.dismiss(); updateDateBtn(); filterSales(etSearch.getText().toString().trim());
    }

    private void updateSourceFilter(TextView btnAll, TextView btnMobile, TextView btnDesktop, View v) {
        // Any view other than the mobile or desktop button selects "all".
        sourceFilter = v.getId()==R.id.btnFilterMobile ? "mobile" :
                       v.getId()==R.id.btnFilterDesktop ? "desktop" : "all";
        // Each button gets its own accent colour when selected and the shared dark colour with
        // grey text otherwise.
        btnAll.setBackgroundColor(sourceFilter.equals("all")     ? 0xFF3B82F6 : 0xFF1E293B);
        btnAll.setTextColor(sourceFilter.equals("all")     ? Color.WHITE : 0xFF94A3B8);
        btnMobile.setBackgroundColor(sourceFilter.equals("mobile")  ? 0xFF065F46 : 0xFF1E293B);
        btnMobile.setTextColor(sourceFilter.equals("mobile")  ? Color.WHITE : 0xFF94A3B8);
        btnDesktop.setBackgroundColor(sourceFilter.equals("desktop") ? 0xFF1E40AF : 0xFF1E293B);
        btnDesktop.setTextColor(sourceFilter.equals("desktop") ? Color.WHITE : 0xFF94A3B8);
        filterSales(etSearch.getText().toString().trim());
    }

    private void updateDateBtn() {
        btnDate.setText(dateFilter.isEmpty() ? "📅 التاريخ" : "📅 " + dateFilter);
        btnDate.setTextColor(dateFilter.isEmpty() ? 0xFFB0BEC5 : Color.WHITE);
        btnDate.setBackgroundResource(dateFilter.isEmpty() ? R.drawable.bg_search : R.drawable.bg_search_focused);
    }

    /**
     * Collects the sale's items, from memory, from its JSON, or from the server, and passes them
     * with the sale to confirmReturn.
     */
    private void returnSale(Sale s) {
        // جلب الأصناف من JSON إذا لم تكن موجودة
        List<SaleItem> items = s.items;
        // Items are parsed from JSON only when the in-memory list is empty; an unreadable value
        // yields an empty list.
        if ((items == null || items.isEmpty()) && s.itemsJson != null && !s.itemsJson.isEmpty()) {
            try {
                SaleItem[] arr = new Gson().fromJson(s.itemsJson, SaleItem[].class);
                items = arr != null ? new ArrayList<>(java.util.Arrays.asList(arr)) : new ArrayList<>();
            } catch (Exception e) { items = new ArrayList<>(); }
        }
        if (items != null && !items.isEmpty()) {
            confirmReturn(s, items);
            return;
        }
        // لا أصناف محلياً → جلب من الخادم
        if (s.serverId <= 0) {
            Toast.makeText(this, "لا توجد منتجات في الفاتورة", Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClientFactory.getApiService(this).saleDetail(s.serverId).enqueue(new Callback<Sale>() {
            @Override public void onResponse(Call<Sale> call, Response<Sale> r) {
                // An unsuccessful response falls back to the local sale, whose JSON is tried next;
                // no items at all shows the empty message and opens no dialog.
                Sale full = (r.isSuccessful() && r.body() != null) ? r.body() : s;
                // The local row id is kept on the fetched copy because the return and sync steps
                // use it.
                full.id = s.id;
                if (full.serverId <= 0) full.serverId = s.serverId;
                List<SaleItem> fi = full.items;
                if (fi == null || fi.isEmpty()) {
                    if (full.itemsJson != null) {
                        try {
                            SaleItem[] arr = new Gson().fromJson(full.itemsJson, SaleItem[].class);
                            fi = arr != null ? new ArrayList<>(java.util.Arrays.asList(arr)) : new ArrayList<>();
                        } catch (Exception ex) { fi = new ArrayList<>(); }
                    } else { fi = new ArrayList<>(); }
                }
                if (fi.isEmpty()) {
                    Toast.makeText(SalesActivity.this, "لا توجد منتجات في الفاتورة", Toast.LENGTH_SHORT).show();
                } else {
                    confirmReturn(full, fi);
                }
            }
            @Override public void onFailure(Call<Sale> call, Throwable t) {
                Toast.makeText(SalesActivity.this, "تعذّر جلب تفاصيل الفاتورة", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void confirmReturn(Sale s, List<SaleItem> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("هل تريد استرجاع الفاتورة #" + (s.serverId>0?s.serverId:s.id) + "؟\n\nسيتم إعادة المنتجات للمخزون وإنشاء سجل مرتجع.");
        // The positive button's listener is built with the items and the sale; cancel just closes
        // the dialog.
        builder.setPositiveButton("🔄 استرجاع", new DialogActionListener(this, items, s, 5));
        builder.setNegativeButton("إلغاء", null);
        builder.show();
    }

    /**
     * Restores stock for each item, lowers the sale's unpaid debts by the returned value, stores a
     * return row and queues it for sync.
     */
    private void applyReturn(List<SaleItem> items, Sale s, DialogInterface d, int w) {
                    double returnedSyp = 0, returnedUsd = 0;
                    List<java.util.Map<String, Object>> localItems = new ArrayList<>();

                    for (SaleItem item : items) {
                        // ─── الخطوة 1: إيجاد الـ server_id الصحيح لإعادة المخزون ──────────
                        int serverProductId = 0;
                        // The item's id is first taken as a local id and looked up for its server
                        // id; if none, a product that holds the id as its server id makes the id
                        // itself the server id.
                        if (item.productId > 0) {
                            int foundServerId = dbHelper.getServerId(item.productId, "products");
                            if (foundServerId > 0) serverProductId = foundServerId;
                            if (serverProductId == 0) {
                                Cursor cp = dbHelper.getReadableDatabase().rawQuery(
                                    "SELECT id FROM products WHERE server_id=? LIMIT 1",
                                    new String[]{String.valueOf(item.productId)});
                                if (cp.moveToFirst()) serverProductId = item.productId;
                                cp.close();
                            }
                        }
                        // When neither id lookup works, the product is searched by name with no
                        // phone.
                        if (serverProductId == 0 && item.productName != null && !item.productName.isEmpty()) {
                            serverProductId = dbHelper.findServerIdByNamePhone("products", item.productName, null);
                        }
                        // ─── الخطوة 2: إعادة المنتج للمخزون ──────────────────────────────
                        int restoreQty = (int) Math.ceil(item.quantity);
                        // A resolved server id updates by server_id; otherwise the item's id is
                        // used as a local id.
                        if (serverProductId > 0) {
                            dbHelper.getWritableDatabase().execSQL(
                                "UPDATE products SET stock = stock + ? WHERE server_id = ? AND track_stock = 1",
                                new Object[]{restoreQty, serverProductId});
                        } else {
                            dbHelper.getWritableDatabase().execSQL(
                                "UPDATE products SET stock = stock + ? WHERE id = ? AND track_stock = 1",
                                new Object[]{restoreQty, item.productId});
                        }

                        // ─── الخطوة 3: بناء itemsJson بـ server_id الصحيح ─────────────────
                        java.util.Map<String, Object> li = new java.util.HashMap<>();
                        // The stored return lists each item under its resolved server id when one
                        // was found, else its original id.
                        li.put("product_id", serverProductId > 0 ? serverProductId : item.productId);
                        li.put("product_name", item.productName);
                        li.put("quantity", item.quantity);
                        li.put("price", item.price);
                        String iCur = item.currency != null ? item.currency : (s.currency != null ? s.currency : "SYP");
                        li.put("currency", iCur);
                        localItems.add(li);
                        // The returned value is split by the same currency fallback used
                        // elsewhere, into the SYP and USD totals.
                        String cur = item.currency != null ? item.currency : (s.currency != null ? s.currency : "SYP");
                        if ("USD".equals(cur)) returnedUsd += item.price * item.quantity;
                        else returnedSyp += item.price * item.quantity;
                    }

                    // 2. تسوية الدين: خصم قيمة المرتجع من المبلغ المتبقي
                    {
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        // Debts are matched by a synced sale's server id, else by its local id, as
                        // the return row below stores it.
                        Cursor cd = db.rawQuery(
                            "SELECT id, amount_syp, amount_usd, remaining_syp, remaining_usd " +
                            "FROM debts WHERE sale_id=? AND status != 'paid'",
                            new String[]{String.valueOf(s.serverId > 0 ? s.serverId : s.id)});
                        // Every unpaid debt row for the sale is reduced by the returned totals,
                        // each amount floored at 0.
                        while (cd.moveToNext()) {
                            int debtId = cd.getInt(0);
                            double newRemSyp = Math.max(0, cd.getDouble(3) - returnedSyp);
                            double newRemUsd = Math.max(0, cd.getDouble(4) - returnedUsd);
                            ContentValues dv = new ContentValues();
                            // Leftovers of at most 1 SYP and 0.01 USD count as settled: remaining
                            // 50000 SYP minus a 49999.5 return leaves 0.5, so the debt is marked
                            // paid with its full amounts as paid.
                            if (newRemSyp <= 1 && newRemUsd <= 0.01) {
                                // دُفع الدين بالكامل بالمرتجع
                                dv.put("remaining_syp", 0);
                                dv.put("remaining_usd", 0);
                                dv.put("paid_syp", cd.getDouble(1));
                                dv.put("paid_usd", cd.getDouble(2));
                                dv.put("status", "paid");
                            } else {
                                dv.put("remaining_syp", newRemSyp);
                                dv.put("remaining_usd", newRemUsd);
                                // Any larger remainder keeps the debt open as partial with the
                                // reduced amounts.
                                dv.put("status", "partial");
                            }
                            dbHelper.getWritableDatabase().update("debts", dv, "id=?",
                                new String[]{String.valueOf(debtId)});
                        }
                        cd.close();
                    }

                    Return ret = new Return();
                    // The return row names the sale the same way the debt query did, so
                    // isReturnedSale and the debt match agree.
                    ret.saleId = s.serverId > 0 ? s.serverId : s.id;
                    ret.totalSyp = returnedSyp;
                    ret.totalUsd = returnedUsd;
                    ret.itemsJson = new Gson().toJson(localItems);
                    ret.reason = "استرجاع";
                    ContentValues returnValues = new ContentValues();
                    returnValues.put("sale_id", ret.saleId);
                    returnValues.put("total_syp", ret.totalSyp);
                    returnValues.put("total_usd", ret.totalUsd);
                    returnValues.put("items_json", ret.itemsJson == null ? "[]" : ret.itemsJson);
                    returnValues.put("reason", ret.reason == null ? "استرجاع" : ret.reason);
                    // A new Return has no createdAt, so the current time in the same ISO-like
                    // format is stored.
                    returnValues.put("created_at", ret.createdAt == null
                            ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date())
                            : ret.createdAt);
                    long localId = dbHelper.getWritableDatabase().insert("returns", null, returnValues);
                    // Only a successful insert (a row id above 0) queues the sync, starts a sync
                    // and reloads the list.
                    if (localId > 0) {
                        java.util.Map<String, Object> sp = new java.util.HashMap<>();
                        sp.put("sale_id", s.id); sp.put("items_json", ret.itemsJson);
                        sp.put("total_syp", returnedSyp); sp.put("total_usd", returnedUsd);
                        sp.put("reason", "استرجاع");
                        // The sync entry is keyed by the new local return row and carries the same
                        // totals and items that were stored locally; it names the sale by local id,
                        // which the push swaps for the sale's server id.
                        dbHelper.addPendingSync("returns", (int)localId, "create", new Gson().toJson(sp));
                        Toast.makeText(SalesActivity.this,
                            "✅ تم استرجاع الفاتورة وإعادة المنتجات للمخزون", Toast.LENGTH_SHORT).show();
                        // The false argument is passed to syncNow right after queueing, so the
                        // return is pushed without waiting for another trigger.
                        SyncManager.getInstance(SalesActivity.this).syncNow(false);
                        currentPage = 1; hasMore = true;
                        loadSales(true);
                    }
    }

    private void deleteSale(Sale s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("هل تريد حذف الفاتورة #" + (s.serverId>0?s.serverId:s.id) + "?");
        // The positive button's listener gets the sale; cancel only closes.
        builder.setPositiveButton("حذف", new DialogClickRouter(this, s, 2));
        builder.setNegativeButton("إلغاء", null);
        builder.show();
    }

    /**
     * Puts the sale's item quantities back into stock, drops or queues its sync entry, then
     * deletes the local row and reloads.
     */
    private void applyDelete(Sale s, DialogInterface d, int w) {
                    // إعادة الكميات للمخزون قبل الحذف
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    // Items are read from the stored row rather than the in-memory sale, so stock
                    // follows what was saved for the sale.
                    Cursor ci = db.rawQuery("SELECT items_json FROM sales WHERE id=?", new String[]{String.valueOf(s.id)});
                    if (ci.moveToFirst()) {
                        String itemsJson = ci.getString(0);
                        // The cursor is closed before parsing in this branch and in the else
                        // branch below, so each path closes it once.
                        ci.close();
                        try {
                            com.pribenia.clc.models.SaleItem[] items =
                                new com.google.gson.Gson().fromJson(itemsJson, com.pribenia.clc.models.SaleItem[].class);
                            if (items != null) {
                                for (com.pribenia.clc.models.SaleItem item : items) {
                                    // Only positive ids and quantities restore stock. The exact
                                    // quantity is added back, with no rounding unlike a return. A
                                    // synced sale's items carry server ids once pulled, so there an
                                    // id that a product holds as server_id is taken as one; else
                                    // the local id. IFNULL treats a NULL stock as 0.
                                    if (item.productId > 0 && item.quantity > 0) {
                                        // checkServerIdExists decides the column per item, and
                                        // only for a synced sale.
                                        String idCol = s.serverId > 0 && dbHelper.checkServerIdExists(item.productId, "products") > 0 ? "server_id" : "id";
                                        dbHelper.getWritableDatabase().execSQL(
                                            "UPDATE products SET stock = IFNULL(stock,0) + ? WHERE " + idCol + "=? AND track_stock=1",
                                            new Object[]{item.quantity, item.productId}
                                        );
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    } else ci.close();
                    // إزالة من pending_sync إن كانت إنشاء معلق
                    dbHelper.deletePendingCreate(s.id, "sales");
                    // Only a sale that reached the server needs a delete request, carrying its
                    // server id.
                    if (s.serverId>0) {
                        java.util.Map<String,Object> sp = new java.util.HashMap<>();
                        sp.put("server_id", s.serverId);
                        // Queued by local id while the row still exists, so addPendingSync keys
                        // it by the server id.
                        dbHelper.addPendingSync("sales", s.id, "delete", new Gson().toJson(sp));
                    }
                    // The row is deleted after the sync entry is queued, as the earlier comment
                    // requires.
                    dbHelper.getWritableDatabase().delete("sales", "id=?", new String[]{String.valueOf(s.id)});
                    currentPage = 1; hasMore = true;
                    loadSales(true);
    }

    /**
     * Sends the sale to the server as a print job for a desktop client, with items, totals,
     * discounts, customer and debt flag.
     */
    private void sendPrintToDesktop(Sale s) {
        java.util.Map<String,Object> payload = new java.util.HashMap<>();
        payload.put("sale_id",     s.serverId>0 ? s.serverId : s.id);
        java.util.List<java.util.Map<String,Object>> items = new java.util.ArrayList<>();
        if (s.items!=null) for (SaleItem item : s.items) {
            java.util.Map<String,Object> itemData = new java.util.HashMap<>();
            itemData.put("product_name", item.productName);
            itemData.put("quantity",     item.quantity);
            itemData.put("price",        item.price);
            // Currency falls back from item to sale to SYP, as in the invoice text.
            itemData.put("currency",     item.currency!=null ? item.currency : (s.currency!=null?s.currency:"SYP"));
            items.add(itemData);
        }
        payload.put("items",        items);
        payload.put("total_syp",    s.totalSyp);
        payload.put("total_usd",    s.totalUsd);
        payload.put("discount_syp", s.discountSyp);
        payload.put("discount_usd", s.discountUsd);
        if (s.customerName!=null) payload.put("customer_name", s.customerName);
        payload.put("has_debt",     s.hasDebt);
        payload.put("created_at",   s.createdAt);

        java.util.HashMap<String,Object> body = new java.util.HashMap<>();
        body.put("type",    "receipt");
        // The sale id is sent both at the top of the body and inside data, as the shown id: server
        // id when synced, else local id.
        body.put("sale_id", s.serverId>0 ? s.serverId : s.id);
        body.put("data",    payload);
        body.put("source",  "mobile");

        ApiClientFactory.getApiService(this).sendPrintJob(body).enqueue(new Callback<MessageResponse>() {
            @Override public void onResponse(Call<MessageResponse> call, Response<MessageResponse> r) {
                // Only the HTTP status decides which message is shown; the response body is not
                // read.
                if (r.isSuccessful())
                    Toast.makeText(SalesActivity.this, "🖥️ تم إرسال أمر الطباعة للكمبيوتر", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(SalesActivity.this, "❌ فشل إرسال أمر الطباعة", Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Call<MessageResponse> call, Throwable t) {
                Toast.makeText(SalesActivity.this, "❌ خطأ في الاتصال", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows one tappable row per option and passes the tapped row's index to r.
     */
    private void showOptionsListDialog(String title, String[] options, IntConsumer r) {
        Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_options_list);
        if (d.getWindow()!=null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*0.92), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        ((TextView)d.findViewById(R.id.tvDialogTitle)).setText(title);
        LinearLayout container = d.findViewById(R.id.llOptionsList);
        int txtCol = ContextCompat.getColor(this, R.color.app_text_primary);
        for (int i=0; i<options.length; i++) {
            // The index is copied into a final local so each row's listener keeps its own value.
            final int idx = i;
            TextView tv = new TextView(this);
            tv.setText(options[i]); tv.setTextSize(15); tv.setTextColor(txtCol); tv.setTypeface(null, Typeface.BOLD);
            tv.setPadding(dp(16),dp(14),dp(16),dp(14)); tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.drawable.bg_input);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin=dp(8); tv.setLayoutParams(lp);
            // Each row's listener is built with the dialog, the consumer and its index;
            // chooseOption below dismisses the dialog before calling the consumer, so the consumer
            // can open another dialog.
            tv.setOnClickListener(new SalesDialogRouter(d, r, idx, 0));
            container.addView(tv);
        }
        d.show();
    }

    // Static entry points for the screen's handler classes (SalesClickListener, SalesCallback, ...).
    public static void goHomeClick(SalesActivity a, View v) { a.goHome(); }
    public static void updateSourceFilter(SalesActivity a, TextView all, TextView mobile, TextView desktop, View v) { a.updateSourceFilter(all, mobile, desktop, v); }
    public static void onDatePickerDialogClick(SalesActivity a, DatePicker dp, Dialog d, View v) { a.onDatePicked(dp, d); }
    public static void dismissDialog(Dialog d, View v) { d.dismiss(); }
    @SuppressWarnings("unchecked")
    public static void applyReturn(SalesActivity a, List items, Sale s, DialogInterface d, int w) { a.applyReturn((List<SaleItem>) items, s, d, w); }
    public static void applyDelete(SalesActivity a, Sale s, DialogInterface d, int w) { a.applyDelete(s, d, w); }
    public static void openHourFilter(SalesActivity a, View v) { a.showHourFilterDialog(); }
    public static void showDateFilterClick(SalesActivity a, View v) { a.showDateFilterDialog(); }
    /**
     * Resets paging so the full reload runs as on first load.
     */
    public static void refreshSales(SalesActivity a) { a.currentPage = 1; a.hasMore = true; a.loadSales(true); }
    public static void showSaleDetailFor(SalesActivity a, Sale s) { a.showSaleDetail(s); }
    public static void applyHourFilter(SalesActivity a, int w) { a.applyHourFilter(w); }
    public static void onDateFilterChosen(SalesActivity a, int w) { a.onDateFilterChosen(w); }
    /**
     * Dismisses first, then reports the index.
     */
    public static void chooseOption(Dialog d, IntConsumer r, int idx, View v) { d.dismiss(); r.accept(idx); }
    /**
     * The invoice dialog is closed before the confirmation dialog opens.
     */
    public static void deleteSaleFromDialog(SalesActivity a, AlertDialog dialog, Sale s, View v) { dialog.dismiss(); a.deleteSale(s); }
    public static void returnSaleFromDialog(SalesActivity a, AlertDialog dialog, Sale s, View v) { dialog.dismiss(); a.returnSale(s); }
    /**
     * Builds the PDF from the text the invoice dialog already prepared.
     */
    public static void shareInvoicePdf(SalesActivity a, Sale s, String text, View v) { a.generateAndSharePdf(s, text); }
    public static void printInvoice(SalesActivity a, Sale s, String text, View v) { a.printInvoice(s, text); }
}
