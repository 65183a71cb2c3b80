/*
 * Exercises DebtsActivity through its dialogs for customer debts and personal debts. It checks the
 * debts, debt_payments, personal_debts and pending_sync tables, the summary figures and the PDF
 * files written under the cache directory. setUp clears FileProvider's static root cache, starts a
 * fresh install and sets an exchange rate of 10000, which the payment conversions rely on. seed
 * inserts a pending debt for customer id 1 through the helper; row, debtActions and pay then drive
 * the list and dialogs in the order a user would, each acting on the latest dialog. PDF drawing
 * goes through a shadow registered in the class's Config.
 */
package com.pribenia.clc;

import static com.pribenia.clc.FreshInstall.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.DebtsActivity;

import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.stubs.PdfPrintStandIn;
import com.pribenia.clc.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

/** J48–J63: customer debts (add, pay in either currency, pay all, settle, delete, PDFs) and personal debts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfPrintStandIn.Pdf.class) // no PdfDocument natives on the JVM
public class DebtsActivityTest {
    private LocalDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the first test's data directory in a static cache; each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The cache field is not public, so reflection needs setAccessible before it can be read
        // and cleared.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        FreshInstall.start();
        db = LocalDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // At 10000 per dollar, a 200000 SYP payment converts to $20 in the payment test.
        db.setExchangeRate(10000);
    }

    private int seed(String customer, double usd, double syp) {
        Debt d = new Debt();
        // Every seeded debt uses customer id 1 and sale id 0; the names are what tell the rows
        // apart in the list.
        d.customerId = 1; d.customerName = customer; d.saleId = 0;
        d.amountUsd = usd; d.amountSyp = syp; d.remainingUsd = usd; d.remainingSyp = syp;
        d.status = "pending";
        // Returns the new row's id narrowed to int; the seeded debt is not queued for sync, since
        // the first test finds only the two dialog-made creates.
        return (int) db.insertDebt(d);
    }

    private double num(String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            // Returns -1 when there is no row, a value no assertion here expects, so a missing row
            // fails the check.
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static DebtsActivity open() {
        return Robolectric.buildActivity(DebtsActivity.class).setup().get();
    }

    /** Binds row pos of the list shown now, as the RecyclerView would. */
    private static View row(DebtsActivity a, int pos) {
        RecyclerView rv = a.findViewById(R.id.rvDebts);
        RecyclerView.Adapter ad = rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, 0);
        ad.bindViewHolder(h, pos);
        return h.itemView;
    }

    /** Opens the customer's profile (row pos), then the debt at index i of its list. */
    private static Dialog debtActions(DebtsActivity a, int pos, int i) {
        // Clicking the customer's row opens the profile dialog; child i of its debt container
        // opens that debt's actions dialog, which is returned.
        row(a, pos).performClick();
        ((LinearLayout) dialog().findViewById(R.id.llDebtsContainer)).getChildAt(i).performClick();
        return dialog();
    }

    private static void pay(Dialog actions, String syp, String usd) {
        // The payment dialog's own button also has the id btnPay, so it is looked up in the new
        // dialog p, not in actions.
        actions.findViewById(R.id.btnPay).performClick();
        Dialog p = dialog();
        type(p, R.id.etPaySyp, syp);
        type(p, R.id.etPayUsd, usd);
        p.findViewById(R.id.btnPay).performClick();
    }

    @Test
    public void manualDebtsInEachCurrencyGiveTheCustomerTwoDebts() {
        int first = seed("Ali", 5, 0);
        DebtsActivity a = open();
        // Each pair is a USD amount and a SYP amount; one round adds a $100 debt, the other a
        // 500000 SYP debt, each through a freshly opened profile dialog.
        for (String[] amount : new String[][]{{"100", ""}, {"", "500000"}}) {
            row(a, 0).performClick();
            dialog().findViewById(R.id.btnAddDebtInDialog).performClick();
            Dialog add = dialog();
            type(add, R.id.etAddDebtAmountUsd, amount[0]);
            type(add, R.id.etAddDebtAmountSyp, amount[1]);
            add.findViewById(R.id.btnSave).performClick();
        }
        // Counting ids above the seeded one picks only the two debts added through the dialog.
        assertEquals(2, num("SELECT COUNT(*) FROM debts WHERE customer_id=1 AND id>?", "" + first), 0);
        assertEquals(1, num("SELECT COUNT(*) FROM debts WHERE amount_usd=100 AND amount_syp=0 AND remaining_usd=100"), 0);
        assertEquals(1, num("SELECT COUNT(*) FROM debts WHERE amount_syp=500000 AND amount_usd=0 AND status='pending'"), 0);
        assertEquals(2, num("SELECT COUNT(*) FROM pending_sync WHERE entity='debts' AND action='create'"), 0);
        // The total shows SYP 500000 and USD 5 + 100 = 105 side by side.
        assertEquals("500,000 \u0644.\u0633 | $105.00", ((TextView) a.findViewById(R.id.tvStatTotalDebts)).getText().toString());
        // Three debts are pending: the seeded one plus the two added.
        assertEquals("3", ((TextView) a.findViewById(R.id.tvStatPending)).getText().toString());

        // the customer's account statement (J58)
        row(a, 0).performClick();
        assertEquals("3 \u062f\u064a\u0648\u0646", ((TextView) dialog().findViewById(R.id.tvDebtsCount)).getText().toString());
        dialog().findViewById(R.id.btnStatementPdf).performClick();
        // The statement is written into a statements folder under the cache directory; exactly one
        // non-empty .pdf is expected.
        File[] pdfs = new File(a.getCacheDir(), "statements").listFiles();
        assertEquals(1, pdfs.length);
        assertTrue(pdfs[0].getName().endsWith(".pdf") && pdfs[0].length() > 0);
    }

    @Test
    public void paymentInTheOtherCurrencyIsConvertedAtTheRateAndTheExcessKeptAsCredit() {
        int id = seed("Ali", 100, 0);
        DebtsActivity a = open();
        pay(debtActions(a, 0, 0), "200000", "");
        // 200000 SYP / 10000 = $20 paid, so $100 − 20 = $80 remains.
        assertEquals(20, num("SELECT paid_usd FROM debts WHERE id=?", "" + id), 0.001);
        assertEquals(80, num("SELECT remaining_usd FROM debts WHERE id=?", "" + id), 0.001);
        // applied in full, none of it is credit
        assertEquals(200000, num("SELECT paid_syp FROM debt_payments WHERE debt_id=?", "" + id), 0.001);
        // The payment is below what is owed, so neither overpayment column gets anything.
        assertEquals(0, num("SELECT over_syp + over_usd FROM debt_payments WHERE debt_id=?", "" + id), 0.001);
        assertEquals(10000, num("SELECT exchange_rate FROM debt_payments WHERE debt_id=?", "" + id), 0.001);
        assertEquals(1, num("SELECT COUNT(*) FROM pending_sync WHERE entity='debts' AND action='pay'"), 0);

        // an empty payment is refused
        pay(debtActions(a, 0, 0), "", "");
        assertEquals("\u0623\u062f\u062e\u0644 \u0645\u0628\u0644\u063a \u0635\u0627\u0644\u062d", ShadowToast.getTextOfLatestToast());
        // The refused payment adds no row, so only the first payment is recorded.
        assertEquals(1, num("SELECT COUNT(*) FROM debt_payments"), 0);

        // $90 on $80 left: paid, $10 kept as the customer's credit
        pay(debtActions(a, 0, 0), "", "90");
        assertEquals("paid", db.getAllDebts().get(0).status);
        // $90 against $80 left marks the debt paid and stores 90 − 80 = 10 in over_usd.
        assertEquals(10, num("SELECT over_usd FROM debt_payments WHERE input_usd=90"), 0.001);
        // With credit in hand, the row's remaining-amount text starts with a fixed marker
        // character.
        assertTrue(((TextView) row(a, 0).findViewById(R.id.tv_total_remaining)).getText().toString().startsWith("\uD83D\uDC8E"));

        // the debt's details list both payments; its PDF and its statement are written (J53, J56, J57)
        Dialog actions = debtActions(a, 0, 0);
        // Both accepted payments, the 200000 SYP and the $90, are listed; the refused one is not.
        assertEquals(2, ((LinearLayout) actions.findViewById(R.id.llPaymentList)).getChildCount());
        actions.findViewById(R.id.btnSharePdf).performClick();
        // The debt's PDF is named after its id and written at the cache directory's top level.
        assertTrue(new File(a.getCacheDir(), "debt_" + id + ".pdf").length() > 0);
        actions.findViewById(R.id.btnStatementPdf).performClick();
        // Writing the statement again still leaves exactly one file in the statements folder.
        assertEquals(1, new File(a.getCacheDir(), "statements").listFiles().length);
    }

    @Test
    public void aLoneDecimalPointIsRefusedAsAPayment() {
        seed("Ali", 100, 0);
        DebtsActivity a = open();
        // A lone "." gives the same refusal message and records no payment.
        pay(debtActions(a, 0, 0), ".", "");
        assertEquals("\u0623\u062f\u062e\u0644 \u0645\u0628\u0644\u063a \u0635\u0627\u0644\u062d", ShadowToast.getTextOfLatestToast());
        assertEquals(0, num("SELECT COUNT(*) FROM debt_payments"), 0);
    }

    @Test
    public void payAllSettleAndDelete() {
        // Ali owes $10 and 20000 SYP in two debts; Bob owes $7; Carol owes $3.
        int usd = seed("Ali", 10, 0), syp = seed("Ali", 0, 20000);
        int settle = seed("Bob", 7, 0);
        int gone = seed("Carol", 3, 0);
        // A server id of 77 treats Carol's debt as already on the server, so its delete must be
        // queued with that id.
        db.getWritableDatabase().execSQL("UPDATE debts SET server_id=77 WHERE id=" + gone);
        // Reduces Bob's $7 by 2 without writing a debt_payments row, as the 20010 sum below shows,
        // so settling later pays the remaining $5.
        db.applyPaymentToDebt(settle, 2, 0);
        DebtsActivity a = open();

        // rows are newest first: Carol, Bob, Ali
        row(a, 2).performClick();
        dialog().findViewById(R.id.btnPayAll).performClick();
        dialog().findViewById(R.id.btnConfirmOk).performClick();
        assertEquals(0, num("SELECT COUNT(*) FROM debts WHERE customer_name='Ali' AND (status!='paid' OR remaining_usd+remaining_syp>0)"), 0);
        assertEquals(2, num("SELECT COUNT(*) FROM debt_payments WHERE note='\u062a\u0633\u062f\u064a\u062f \u0643\u0627\u0645\u0644' AND debt_id IN (?,?)", "" + usd, "" + syp), 0);
        // The sum adds raw amounts of both currencies: $10 + 20000 SYP = 20010, all from Ali's
        // pay-all.
        assertEquals(20010, num("SELECT SUM(paid_syp + paid_usd) FROM debt_payments"), 0.001);

        debtActions(a, 1, 0).findViewById(R.id.btnSettleDebt).performClick();
        dialog().findViewById(R.id.btnConfirmOk).performClick();
        assertEquals("paid", db.getAllDebts().get(1).status);
        // Settling pays Bob's remaining 7 − 2 = $5 as a single payment row.
        assertEquals(5, num("SELECT paid_usd FROM debt_payments WHERE debt_id=?", "" + settle), 0.001);
        // A settle is queued under its own entity name, settle_debt, keyed by the local debt id.
        assertEquals(1, num("SELECT COUNT(*) FROM pending_sync WHERE entity='settle_debt' AND entity_id=?", "" + settle), 0);

        // Row 0 is Carol's, the newest customer.
        debtActions(a, 0, 0).findViewById(R.id.btnDeleteDebt).performClick();
        dialog().findViewById(R.id.btnConfirmOk).performClick();
        assertEquals(0, num("SELECT COUNT(*) FROM debts WHERE id=?", "" + gone), 0);
        assertEquals(1, num("SELECT COUNT(*) FROM pending_sync WHERE entity='debts' AND action='delete' AND entity_id=77"), 0);
        // Three debts are paid: Ali's two and Bob's; Carol's is gone.
        assertEquals("3", ((TextView) a.findViewById(R.id.tvStatPaid)).getText().toString());
    }

    @Test
    public void twoPersonalDebtsForOnePersonOnePaidOneDeleted() {
        DebtsActivity a = open();
        a.findViewById(R.id.btnTabPersonalDebts).performClick();
        a.findViewById(R.id.btnAddPersonalDebt).performClick();
        Dialog add = dialog();
        type(add, R.id.etPersonName, "Sami");
        type(add, R.id.etAmount, "500");
        add.findViewById(R.id.btnSave).performClick();

        View group = row(a, 0);
        // Clicking the actions area expands the group; the row is bound again to read the expanded
        // state.
        group.findViewById(R.id.layoutDebtActions).performClick(); // expands
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.layoutDebtHeader).getVisibility());
        group.findViewById(R.id.tvWhatsApp).performClick(); // another debt for the same person
        add = dialog();
        assertEquals("Sami", ((EditText) add.findViewById(R.id.etPersonName)).getText().toString());
        type(add, R.id.etAmount, "300");
        add.findViewById(R.id.btnSave).performClick();
        assertEquals(2, num("SELECT COUNT(*) FROM personal_debts WHERE person_name='Sami'"), 0);
        assertEquals(2, num("SELECT COUNT(*) FROM pending_sync WHERE entity='personal-debts' AND action='create'"), 0);

        ViewGroup debts = row(a, 0).findViewById(R.id.layoutDebtDetails);
        assertEquals(2, debts.getChildCount());
        // Child 0 is the newer $300 debt; paying 300 brings its balance to 0.
        debts.getChildAt(0).findViewById(R.id.tvEditPayment).performClick(); // newest first: the 300 one
        Dialog p = dialog();
        type(p, R.id.etPayUsd, "300");
        p.findViewById(R.id.btnPay).performClick();
        assertEquals(1, num("SELECT COUNT(*) FROM personal_debts WHERE amount=300 AND status='paid' AND balance=0"), 0);
        assertEquals(1, num("SELECT COUNT(*) FROM pending_sync WHERE entity='personal-debts' AND action='pay'"), 0);

        // Child 1 is the older 500 debt.
        row(a, 0).<ViewGroup>findViewById(R.id.layoutDebtDetails).getChildAt(1).findViewById(R.id.tvDeletePayment).performClick();
        dialog().findViewById(R.id.btnConfirmOk).performClick();
        assertEquals(0, num("SELECT COUNT(*) FROM personal_debts WHERE amount=500"), 0);
        // never sent, so its queued create goes with it
        assertEquals(1, num("SELECT COUNT(*) FROM pending_sync WHERE entity='personal-debts' AND action='create'"), 0);
        // tvDebtorPhone shows the person's remaining debt count, 1 after the delete.
        assertEquals("1 \u062f\u064a\u0648\u0646", ((TextView) row(a, 0).findViewById(R.id.tvDebtorPhone)).getText().toString());
    }

    /** Issue 24: a pull between the list's load and the delete gives the rows new local ids. */
    @Test
    public void personalDebtDeletedAfterAPullTakesItsRowByServerId() throws Exception {
        // setUp starts no server, so this test runs and stops its own.
        StubServer server = StubServer.start();
        try {
            StubServer.App.point(RuntimeEnvironment.getApplication(), server.baseUrl());
            server.add("personal_debts", Map.of("person_name", "Sami", "amount", 500.0, "balance", 500.0, "status", "pending"));
            server.add("personal_debts", Map.of("person_name", "Sami", "amount", 300.0, "balance", 300.0, "status", "pending"));
            FreshInstall.sync();
            FreshInstall.sync();
            DebtsActivity a = open();
            a.findViewById(R.id.btnTabPersonalDebts).performClick();
            // This sync runs after the list is loaded, so the delete below must find its row by
            // server id, not by the local id held in the list.
            FreshInstall.sync();
            row(a, 0).<ViewGroup>findViewById(R.id.layoutDebtDetails).getChildAt(0).findViewById(R.id.tvDeletePayment).performClick();
            dialog().findViewById(R.id.btnConfirmOk).performClick();
            assertEquals(1, num("SELECT COUNT(*) FROM personal_debts"), 0);
            FreshInstall.sync();
            List<Map<String, Object>> kept = server.records("personal_debts");
            assertEquals(1, kept.size());
            // After syncing, the server's single remaining record is the one whose id the
            // surviving local row holds as server_id.
            assertEquals(((Number) kept.get(0).get("id")).intValue(), num("SELECT server_id FROM personal_debts"), 0);
        } finally {
            server.stop();
        }
    }
}
