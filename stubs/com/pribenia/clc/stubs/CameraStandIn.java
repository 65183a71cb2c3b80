package com.pribenia.clc.stubs;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.google.zxing.client.android.R;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in for the device camera behind a zxing DecoratedBarcodeView (there is no camera here).
 * show(view, image) plays one preview frame: the image becomes a grey NV21 frame, the view's own
 * decoder (made by the decoder factory the screen set, i.e. zxing's reader) reads it as the
 * library's DecoderThread does, and a code found goes to the view's result handler as
 * zxing_decode_succeeded, which hands the BarcodeResult to the callback the screen registered.
 */
public final class CameraStandIn {
    private CameraStandIn() {
    }

    /** Returns whether the frame held a readable code. */
    public static boolean show(DecoratedBarcodeView view, BitMatrix image) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) nv21[y * w + x] = (byte) (image.get(x, y) ? 0 : 255);
        }
        SourceData frame = new SourceData(nv21, w, h, ImageFormat.NV21, 0);
        frame.setCropRect(new Rect(0, 0, w, h));
        BarcodeView barcodeView = view.getBarcodeView();
        Result found = barcodeView.getDecoderFactory().createDecoder(new HashMap<>()).decode(frame.createSource());
        if (found == null) return false;
        Handler resultHandler = ReflectionHelpers.getField(barcodeView, "resultHandler");
        Message.obtain(resultHandler, R.id.zxing_decode_succeeded, new BarcodeResult(found, frame)).sendToTarget();
        return true;
    }
}
