package com.pribenia.clc.api;

/**
 * One invoice line of a product in the product movement report (ProductMovementActivity).
 */
public class MovementEntry {
    public int invoiceNumber;
    /** "yyyy-MM-dd". */
    public String date;
    public double quantity;
    public String currency;
    public double total;
    public String customerName;
}
