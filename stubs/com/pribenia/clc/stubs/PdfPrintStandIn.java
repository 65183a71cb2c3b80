package com.pribenia.clc.stubs;

import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-ins (Robolectric shadows) for what a plain JVM cannot run: the native half of PdfDocument
 * (it hands out page handles and writes a minimal PDF file; the app's drawing goes to Robolectric's
 * canvas) and the system print service (it keeps the document adapter the app hands to it).
 * Use with {@code @Config(shadows = {PdfPrintStandIn.Pdf.class, PdfPrintStandIn.Print.class})}.
 */
public final class PdfPrintStandIn {
    private PdfPrintStandIn() {
    }

    @Implements(PdfDocument.class)
    public static class Pdf {
        private static long pages;

        @Implementation protected long nativeCreateDocument() { return 1; }
        @Implementation protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) { return ++pages; }
        @Implementation protected void nativeFinishPage(long doc) { }
        @Implementation protected void nativeClose(long doc) { }

        @Implementation protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }
    }

    @Implements(PrintManager.class)
    public static class Print {
        public static PrintDocumentAdapter last;

        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            last = adapter;
            return null;
        }
    }
}
