/*
 * Orders String keys by delegating to DashboardActivity.compareSaleCountDesc with the map given at
 * construction. The raw Comparator casts both arguments to String.
 */
package com.pribenia.clc.activities;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DashboardKeyComparator implements Comparator {
    public final Map map;

    public DashboardKeyComparator(LinkedHashMap map) {
        this.map = map;
    }

    @Override
    public final int compare(Object a, Object b) {
        return DashboardActivity.compareSaleCountDesc(this.map, (String) a, (String) b);
    }
}
