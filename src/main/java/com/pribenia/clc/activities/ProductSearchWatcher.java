/*
 * Reacts to each edit of the product search box. It shows or hides the clear button, adds a
 * product straight to the cart when the text equals its barcode, and otherwise debounces a search
 * by 250 ms. The handler, pending runnable, product list and adapter all live in MainActivity and
 * are reached through its static accessors, so the watcher keeps no state of its own. Emptying the
 * box restores the full product list.
 */
package com.pribenia.clc.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.adapters.ProductAdapter;
import com.pribenia.clc.models.Product;

/**
 * Search Bar
 */
class ProductSearchWatcher implements TextWatcher {
    final MainActivity activity;

    public ProductSearchWatcher(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Static entry that runs the search for query through the given watcher's activity.
     */
    public static void searchProduct(ProductSearchWatcher watcher, String query) {
        watcher.runSearch(query);
    }

    private void runSearch(String query) {
        MainActivity.runProductSearch(activity, query);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Leading and trailing spaces are trimmed, so a box holding only spaces counts as empty.
        String q = s.toString().trim();
        MainActivity.getBtnClearSearch(activity).setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
        // Cancel previous debounce
        if (MainActivity.getSearchRunnable(activity) != null) {
            // Removing the pending runnable first means only the last edit within 250 ms leads to
            // a search.
            MainActivity.getSearchHandler(activity).removeCallbacks(MainActivity.getSearchRunnable(activity));
        }

        if (q.length() >= 1) {
            // immediate add by barcode if direct match
            // check barcode quickly (exact)
            for (Product pr : MainActivity.getAllProducts(activity)) {
                // The match is exact but ignores case; the first matching product in list order
                // wins, and products with no barcode are skipped.
                if (pr.barcode != null && pr.barcode.equalsIgnoreCase(q)) {
                    MainActivity.addProductToCart(activity, pr);
                    // Clearing the text fires afterTextChanged again with an empty string, which
                    // hides the results and restores the full list.
                    MainActivity.getEtSearch(activity).setText("");
                    return;
                }
            }
            // debounce the search
            MainActivity.setSearchRunnable(activity, new DispatchRunnable(this, 2, q));
            MainActivity.getSearchHandler(activity).postDelayed(MainActivity.getSearchRunnable(activity), 250);
        } else {
            MainActivity.getSearchResults(activity).setVisibility(View.GONE);
            ProductAdapter adapter = MainActivity.getProductAdapter(activity);
            // Assigns the same list reference rather than a copy, then refreshes every row.
            adapter.products = MainActivity.getAllProducts(activity);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
