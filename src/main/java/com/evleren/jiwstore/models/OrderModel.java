/*
 * Reads an order from the server's JSON into final fields, with each product parsed through
 * ProductModel. Only the total gets formatting, and getTotalFormat redoes it on each call.
 */
package com.evleren.jiwstore.models;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A submitted order with its status name and the products it holds.
 */
public class OrderModel implements Serializable {
    private final int id, total;
    private final String status, date;
    private final List<ProductModel> products = new ArrayList<>();

    public OrderModel(JSONObject j) {
        id = j.optInt("ID");
        total = j.optInt("total");
        status = j.optString("status");
        date = j.optString("date");
        JSONArray products = j.optJSONArray("products");
        // A missing "products" array ends the loop at once and leaves the list empty.
        for (int i = 0; products != null && i < products.length(); i++)
            this.products.add(new ProductModel(products.optJSONObject(i)));
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    /**
     * The pattern groups digits by three and shows no decimals, so a total of 1234567 with symbol
     * "T" gives "1,234,567 T".
     */
    public String getTotalFormat(String symbol) {
        return new DecimalFormat("#,###,###").format(total) + " " + symbol;
    }

    public List<ProductModel> getProducts() {
        return products;
    }
}
