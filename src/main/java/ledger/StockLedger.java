package ledger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * What LocalDatabaseHelper.getSaleAdjustments returns for the product movement report: the ids of
 * deleted invoices (local or server ids) and, per sale (local id as text), the quantity returned
 * per product (product id as text, or "n:" + lower-cased name).
 */
public final class StockLedger {
    public final HashSet<Integer> first;
    public final HashMap<String, Map<String, Double>> third;

    public StockLedger(HashSet<Integer> first, HashMap<String, Map<String, Double>> third) {
        this.first = first;
        this.third = third;
    }
}
