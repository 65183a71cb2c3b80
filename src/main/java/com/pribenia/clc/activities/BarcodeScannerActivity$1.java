package com.pribenia.clc.activities;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

/**
 * Decode callback: it trims the text, drops empty or null results, and suppresses a code still in
 * recentScans.
 */
class BarcodeScannerActivity$1 implements BarcodeCallback {
    final BarcodeScannerActivity this$0;

    public BarcodeScannerActivity$1(BarcodeScannerActivity activity) {
        this$0 = activity;
    }

    static void removeBarcodeOnTimeout(BarcodeScannerActivity$1 callback, String barcode) {
        callback.removeBarcode(barcode);
    }

    private void removeBarcode(String barcode) {
        BarcodeScannerActivity.getRecentScans(this$0).remove(barcode);
    }

    @Override
    public void barcodeResult(BarcodeResult barcodeResult) {
        if (barcodeResult != null && barcodeResult.getText() != null) {
            String barcode = barcodeResult.getText().trim();
            if (barcode.isEmpty()) {
                return;
            }

            // منع التكرار السريع
            if (BarcodeScannerActivity.getRecentScans(this$0).contains(barcode)) {
                return;
            }

            // The code is marked before dispatch and unmarked 1500 ms later on the main handler.
            // Blocked repeats never re-add it, so the cooldown counts from the first accepted
            // read.
            BarcodeScannerActivity.getRecentScans(this$0).add(barcode);
            // إزالة من قائمة منع التكرار بعد cooldown
            BarcodeScannerActivity.getHandler(this$0).postDelayed(new DispatchRunnable(this, 0, barcode), 1500L);
            BarcodeScannerActivity.dispatchBarcodeScanned(this$0, barcode);
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
