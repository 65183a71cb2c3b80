package com.pribenia.clc.models;

public class Supplier {
    public int    id;
    public int    serverId;
    public String name;
    public String phone;
    public String address;
    public String notes;
    public double totalUsd;
    public double totalSyp;
    public double paidUsd;
    public double paidSyp;
    public double remainingUsd;
    public double remainingSyp;
    public String createdAt;
}
