/*
 * Runs a camera session that reads several barcodes before returning. DecoratedBarcodeView decodes
 * continuously, and BarcodeScanCallback passes each new code to onBarcodeScanned. That method
 * counts the code, vibrates, shows a product name looked up in a map from the caller, and plays a
 * green flash. Delayed BarcodeRunnable posts on a single main-looper handler follow each scan and
 * each flash. The finish, cancel and back actions all return RESULT_OK with the scanned list.
 * Camera scanning is paused and resumed with the activity lifecycle.
 */
package com.pribenia.clc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.pribenia.clc.R;
import com.pribenia.clc.helpers.ThemeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * شاشة مسح الباركود المستمر - تسمح للمستخدم بمسح أكثر من باركود واحد قبل العودة
 */
public class BarcodeScannerActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeView;
    private TextView tvScanStatus;
    private TextView tvLastScanned;
    private TextView tvScanCount;
    private TextView tvProductName;
    private View scanFlashOverlay;
    private ImageButton btnFlash;
    /**
     * Tracks torch state in this class only; it starts false and each toggleFlash call inverts it.
     */
    private boolean flashOn = false;

    /** قائمة الباركودات الممسوحة */
    private List<String> scannedBarcodes = new ArrayList<>();

    /** لمنع التكرار السريع (نفس الباركود يُقرأ أكثر من مرة متتالية) */
    private Set<String> recentScans = new HashSet<>();
    /**
     * Bound to the main looper, so delayed posts run on the UI thread; BarcodeScanCallback gets
     * this same handler through getHandler for its cooldown posts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * How long the callback keeps a read code in recentScans before it may be counted again.
     */
    static final long SCAN_COOLDOWN_MS = 1500;

    public static final String EXTRA_SCANNED_BARCODES = "scanned_barcodes";

    /** خريطة الباركود -> اسم المنتج (مُمررة من Activity المنادية) */
    public static final String EXTRA_BARCODE_MAP = "barcode_map";
    /**
     * Incremented together with scannedBarcodes.add and nowhere else, so it always equals the list
     * size.
     */
    private int scanCount = 0;
    /**
     * Stays empty when the caller passes no map, and then every scan shows the unknown-product
     * text.
     */
    private HashMap<String, String> barcodeToName = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the inflated layout uses the chosen
        // theme.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        barcodeView = findViewById(R.id.barcode_scanner);
        tvScanStatus = findViewById(R.id.tvScanStatus);
        tvLastScanned = findViewById(R.id.tvLastScanned);
        tvScanCount = findViewById(R.id.tvScanCount);
        tvProductName = findViewById(R.id.tvProductName);
        scanFlashOverlay = findViewById(R.id.scanFlashOverlay);
        btnFlash = findViewById(R.id.btnFlash);

        // تحميل خريطة الباركود -> الأسماء
        if (getIntent().hasExtra(EXTRA_BARCODE_MAP)) {
            java.io.Serializable ser = getIntent().getSerializableExtra(EXTRA_BARCODE_MAP);
            // Null or any non-HashMap extra keeps the empty default map; the unchecked cast does
            // not verify that keys and values are Strings.
            if (ser instanceof HashMap) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> map = (HashMap<String, String>) ser;
                barcodeToName = map;
            }
        }

        // إعداد القارئ المستمر مع جميع الأنواع المدعومة
        List<BarcodeFormat> formats = Arrays.asList(
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.CODABAR
        );

        // ضبط أنواع البيانات المقروءة
        barcodeView.getBarcodeView().setDecoderFactory(
            new DefaultDecoderFactory(formats)
        );

        // بدء القراءة المستمرة
        barcodeView.decodeContinuous(new BarcodeScanCallback(this));

        // زر الفلاش
        btnFlash.setOnClickListener(new BarcodeClickListener(this, 0));

        // زر إنهاء المسح
        findViewById(R.id.btnFinish).setOnClickListener(new BarcodeClickListener(this, 1));

        // زر إلغاء
        findViewById(R.id.btnCancel).setOnClickListener(new BarcodeClickListener(this, 2));

        // معالجة زر الرجوع
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back goes through the same path as Finish, so a back press returns the codes
                // scanned so far instead of discarding them.
                finishWithResults();
            }
        });
    }

    // BarcodeClickListener's and BarcodeRunnable's targets
    private void toggleFlash() {
        // The flag is flipped first, and the torch call and icon then follow its new value.
        flashOn = !flashOn;
        if (flashOn) {
            barcodeView.setTorchOn();
            btnFlash.setImageResource(android.R.drawable.btn_star_big_on);
        } else {
            barcodeView.setTorchOff();
            btnFlash.setImageResource(android.R.drawable.btn_star_big_off);
        }
    }
    static void toggleFlashOnClick(BarcodeScannerActivity a, View v) { a.toggleFlash(); }
    static void finishOnClick(BarcodeScannerActivity a, View v) { a.finishWithResults(); }
    /**
     * Cancel also calls finishWithResults, so the caller receives RESULT_OK with the current list,
     * the same as Finish.
     */
    static void finishOnCancelClick(BarcodeScannerActivity a, View v) { a.finishWithResults(); }
    static void hideScanFlash(BarcodeScannerActivity a) { a.scanFlashOverlay.setVisibility(View.GONE); }
    static void showRescanPrompt(BarcodeScannerActivity a) { a.tvScanStatus.setText("وجّه الكاميرا نحو الباركود التالي"); }

    // وصول BarcodeScanCallback إلى الحقول والدوال الخاصة
    public static Handler getHandler(BarcodeScannerActivity activity) {
        return activity.handler;
    }

    public static Set<String> getRecentScans(BarcodeScannerActivity activity) {
        return activity.recentScans;
    }

    public static void dispatchBarcodeScanned(BarcodeScannerActivity activity, String barcode) {
        activity.onBarcodeScanned(barcode);
    }

    /**
     * A code scanned again after its cooldown is appended again, so the list and count can hold
     * the same code more than once.
     */
    private void onBarcodeScanned(String barcode) {
        scanCount++;
        scannedBarcodes.add(barcode);

        // اهتزاز خفيف
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Vibrates for 100 ms, and only when the device reports a vibrator.
            vibrator.vibrate(100);
        }

        // تحديث الواجهة
        tvScanCount.setText(String.valueOf(scanCount));
        tvLastScanned.setText("✓ " + barcode);
        tvLastScanned.setVisibility(View.VISIBLE);

        // البحث عن اسم المنتج
        String productName = null;
        // Linear, case-insensitive search: a map key "abc123" matches a scanned "ABC123". If two
        // keys differ only by case, whichever HashMap iteration reaches first wins.
        for (Map.Entry<String, String> entry : barcodeToName.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(barcode)) {
                productName = entry.getValue();
                break;
            }
        }

        // Both branches set the same status text; only the product line differs between a known
        // and an unknown code.
        if (productName != null) {
            tvProductName.setText("📦 " + productName);
            tvProductName.setVisibility(View.VISIBLE);
            tvScanStatus.setText("تم المسح! استمر بمسح المنتج التالي...");
        } else {
            tvProductName.setText("⚠ منتج غير معروف");
            tvProductName.setVisibility(View.VISIBLE);
            tvScanStatus.setText("تم المسح! استمر بمسح المنتج التالي...");
        }

        // تأثير وميض أخضر
        showScanFlash(0x6600C853);

        // إعادة رسالة الحالة العامة بعد ٢ ثانية
        handler.postDelayed(new BarcodeRunnable(this, 1), 2000);
    }

    /**
     * Animates the overlay background from the given ARGB color down to fully transparent. The
     * delayed post at 450 ms fires 50 ms after the 400 ms animation ends.
     */
    private void showScanFlash(int color) {
        scanFlashOverlay.setVisibility(View.VISIBLE);
        android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofObject(
            new android.animation.ArgbEvaluator(),
            color,
            0x00000000
        );
        anim.setDuration(400);
        // ofObject yields Object values; ArgbEvaluator produces Integer colors, so the int cast
        // holds.
        anim.addUpdateListener(v -> scanFlashOverlay.setBackgroundColor((int) v.getAnimatedValue()));
        anim.start();
        handler.postDelayed(new BarcodeRunnable(this, 0), 450);
    }

    private void finishWithResults() {
        Intent result = new Intent();
        // Copies the list so the result intent carries a snapshot of the codes scanned so far.
        result.putStringArrayListExtra(EXTRA_SCANNED_BARCODES, new ArrayList<>(scannedBarcodes));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Camera decoding follows the activity lifecycle: started on resume and stopped on pause.
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // The scanner view gets each key first; the default handling runs only if the view does
        // not consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
