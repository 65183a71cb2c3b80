/*
 * Receives each continuous decode result from the scanner view, trims it, and drops empty text and
 * any code already in the activity's recent-scans set. New codes are added to that set, a
 * DispatchRunnable is posted on the activity's handler after SCAN_COOLDOWN_MS, and the code is
 * handed to the activity. The recent set and the handler belong to BarcodeScannerActivity and are
 * reached through its static accessors.
 */
package com.pribenia.clc.activities;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

class BarcodeScanCallback implements BarcodeCallback {
    final BarcodeScannerActivity scanner;

    public BarcodeScanCallback(BarcodeScannerActivity activity) {
        scanner = activity;
    }

    /**
     * Static entry that takes the code out of the shared recent set, so a later read of the same
     * code is counted again.
     */
    static void removeBarcodeOnTimeout(BarcodeScanCallback callback, String barcode) {
        callback.removeBarcode(barcode);
    }

    private void removeBarcode(String barcode) {
        BarcodeScannerActivity.getRecentScans(scanner).remove(barcode);
    }

    @Override
    public void barcodeResult(BarcodeResult barcodeResult) {
        if (barcodeResult != null && barcodeResult.getText() != null) {
            // Trimming means " 123" and "123" count as the same code, both for the duplicate check
            // and in the returned list.
            String barcode = barcodeResult.getText().trim();
            if (barcode.isEmpty()) {
                return;
            }

            // منع التكرار السريع
            if (BarcodeScannerActivity.getRecentScans(scanner).contains(barcode)) {
                return;
            }

            // The code is added before dispatch, so any repeat read inside the 1500 ms window is
            // rejected by the check above.
            BarcodeScannerActivity.getRecentScans(scanner).add(barcode);
            // إزالة من قائمة منع التكرار بعد cooldown
            BarcodeScannerActivity.getHandler(scanner).postDelayed(new DispatchRunnable(this, 0, barcode), BarcodeScannerActivity.SCAN_COOLDOWN_MS);
            BarcodeScannerActivity.dispatchBarcodeScanned(scanner, barcode);
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
