package com.pribenia.clc.activities;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Orders String keys as compareSaleCountDesc decides from map. Non-String keys throw
 * ClassCastException.
 */
public final class DashboardKeyComparator implements Comparator {
    public final Map map;

    public DashboardKeyComparator(LinkedHashMap linkedHashMap) {
        this.map = linkedHashMap;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return DashboardActivity.compareSaleCountDesc(this.map, (String) obj, (String) obj2);
    }
}
