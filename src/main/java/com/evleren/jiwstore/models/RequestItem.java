package com.evleren.jiwstore.models;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * A kind of waste with its price per kilogram, and the weight the user enters for it.
 */
public class RequestItem {
    private final int ID, price;
    private final String title;
    /**
     * Not read from JSON; it stays 0 until the user's entry is set.
     */
    private double weight;

    public RequestItem(JSONObject j) {
        ID = j.optInt("ID");
        title = j.optString("title");
        price = j.optInt("price");
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public int getPrice() {
        return price;
    }

    /**
     * Same grouping as the order total; a price of 20000 shows as "20,000" and then the symbol.
     */
    public String getPriceFormat(String symbol) {
        return new DecimalFormat("#,###,###").format(price) + " " + symbol;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
