package sorting;

import com.pribenia.clc.api.MovementEntry;
import com.pribenia.clc.api.ProductSummary;

import java.util.Comparator;

/**
 * Orders the product movement report: kind 1 sorts products (newest movement first, then the
 * larger quantity), kind 2 sorts one product's invoice lines (newest first, then the higher
 * invoice number).
 */
public final class MovementComparator implements Comparator<Object> {
    private final int kind;

    public MovementComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        if (kind == 1) {
            ProductSummary x = (ProductSummary) a, y = (ProductSummary) b;
            int byDate = orEmpty(y.lastDate).compareTo(orEmpty(x.lastDate));
            return byDate != 0 ? byDate : Double.compare(y.totalQty, x.totalQty);
        }
        MovementEntry x = (MovementEntry) a, y = (MovementEntry) b;
        int byDate = orEmpty(y.date).compareTo(orEmpty(x.date));
        return byDate != 0 ? byDate : Integer.compare(y.invoiceNumber, x.invoiceNumber);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
