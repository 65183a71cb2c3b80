/*
 * Robolectric tests of BarcodeScannerActivity. Each test starts from a fresh install and opens the
 * screen with a barcode-to-name map. It renders real barcode images with zxing and hands them to
 * CameraStandIn, which must report true. It then drains the main looper so the decode handling
 * runs, and checks the labels and the result intent.
 */
package com.pribenia.clc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pribenia.clc.activities.BarcodeScannerActivity;
import com.pribenia.clc.stubs.CameraStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** J25: continuous scanning of generated barcode images through zxing, and the result handed back. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {
    /**
     * TEA is the only code in the name map, so BOX shows the unknown-product label.
     */
    private static final String TEA = "6291041500213";
    private static final String BOX = "BOX-7731";

    @Before
    public void setUp() {
        FreshInstall.start();
    }

    private static BarcodeScannerActivity open() {
        HashMap<String, String> names = new HashMap<>();
        names.put(TEA, "Tea");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeScannerActivity.class)
                .putExtra(BarcodeScannerActivity.EXTRA_BARCODE_MAP, names);
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        return Robolectric.buildActivity(BarcodeScannerActivity.class, intent).setup().get();
    }

    private static void scan(Activity a, String code, BarcodeFormat format) throws Exception {
        // EAN_13 fits the 13-digit TEA, while BOX holds letters and a dash, so it needs CODE_128.
        BitMatrix image = new MultiFormatWriter().encode(code, format, 400, 200);
        assertTrue(CameraStandIn.show((DecoratedBarcodeView) a.findViewById(R.id.barcode_scanner), image));
        // Without idling, the posted main-thread work would not have updated the labels when the
        // asserts read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void scansTwoCodesDropsQuickRepeatAndReturnsThem() throws Exception {
        BarcodeScannerActivity a = open();
        scan(a, TEA, BarcodeFormat.EAN_13);
        assertEquals("1", text(a, R.id.tvScanCount));
        assertEquals("📦 Tea", text(a, R.id.tvProductName));
        // An immediate repeat of the same code is dropped, so the count stays at 1.
        scan(a, TEA, BarcodeFormat.EAN_13);
        assertEquals("1", text(a, R.id.tvScanCount));
        // A different code counts at once, even right after the dropped repeat.
        scan(a, BOX, BarcodeFormat.CODE_128);
        assertEquals("2", text(a, R.id.tvScanCount));
        assertEquals("✓ " + BOX, text(a, R.id.tvLastScanned));
        assertEquals("⚠ منتج غير معروف", text(a, R.id.tvProductName));

        // Finishing returns RESULT_OK with the codes in scan order and without the dropped repeat.
        a.findViewById(R.id.btnFinish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Arrays.asList(TEA, BOX),
                shadowOf(a).getResultIntent().getStringArrayListExtra(BarcodeScannerActivity.EXTRA_SCANNED_BARCODES));
        assertTrue(a.isFinishing());
    }

    @Test
    public void repeatCountsAgainAfterCooldownTorchTogglesAndBackReturns() throws Exception {
        BarcodeScannerActivity a = open();
        scan(a, TEA, BarcodeFormat.EAN_13);
        // After 1.6 s of looper time, the test expects the same code to count again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        scan(a, TEA, BarcodeFormat.EAN_13);
        assertEquals("2", text(a, R.id.tvScanCount));

        ImageButton flash = a.findViewById(R.id.btnFlash);
        flash.performClick();
        // The first click shows the "on" star drawable, and the second click switches back to
        // "off".
        assertEquals(android.R.drawable.btn_star_big_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(android.R.drawable.btn_star_big_off, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // Back also returns RESULT_OK with the scans, here two copies of TEA.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Collections.nCopies(2, TEA),
                shadowOf(a).getResultIntent().getStringArrayListExtra(BarcodeScannerActivity.EXTRA_SCANNED_BARCODES));
    }
}
