package com.pribenia.clc.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One product's totals in the product movement report (ProductMovementActivity), with one line
 * per invoice.
 */
public class ProductSummary {
    public String name;
    public double totalQty;
    public double totalUsd;
    public double totalSyp;
    /** Date of the newest invoice, "yyyy-MM-dd". */
    public String lastDate;
    public int invoiceCount;
    public final List<MovementEntry> lines = new ArrayList<>();
}
