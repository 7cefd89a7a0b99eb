package com.evleren.jiwstore.models;

import org.json.JSONObject;

/**
 * A wallet payment as the server lists it; the amount is text, shown as given.
 */
public class PaymentModel {
    private final int id;
    private final String type, amount, description, date;

    public PaymentModel(JSONObject j) {
        id = j.optInt("ID");
        type = j.optString("type");
        // Kept as the server's text, so it is never parsed or regrouped here.
        amount = j.optString("amount");
        description = j.optString("description");
        date = j.optString("date");
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }
}
