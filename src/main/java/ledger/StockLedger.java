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
    public final HashSet<Integer> deletedSaleIds;
    public final HashMap<String, Map<String, Double>> returnedBySale;

    public StockLedger(HashSet<Integer> deletedSaleIds, HashMap<String, Map<String, Double>> returnedBySale) {
        this.deletedSaleIds = deletedSaleIds;
        this.returnedBySale = returnedBySale;
    }
}
