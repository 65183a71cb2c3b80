package com.pribenia.clc.models;

/**
 * An extra (non-product) sale entry.
 */
public class SaleExtra {
    public String label;
    public double quantity;
    public double price;
    public String currency;
    public double subtotal;
}
