/*
 * Reads one pickup request from the server's JSON into mostly final fields. Only the status and
 * its name can change later, through the setters, so a screen can update a request's state in
 * place. The coordinates are stored as two doubles and become a LatLng only when getLatLng is
 * called.
 */
package com.evleren.jiwstore.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A waste pickup request. Status 0 new, 1 accepted, 2 done, 3 canceled. The point is kept as
 * numbers because LatLng is not Serializable.
 */
public class HistoryModel implements Serializable {
    private final int ID;
    /**
     * Together with statusName this is the only mutable state. setStatus does not touch
     * statusName, so callers set both to keep them in step.
     */
    private int status;
    private final List<String> requests = new ArrayList<>();
    private final String amountTypeName, address, createdAt, updatedAt, driverName, amount, countryAmount;
    private String statusName;
    private final double lat, lng;

    public HistoryModel(JSONObject j) {
        ID = j.optInt("ID");
        // Each entry is read with optString, so a non-string item becomes its text form, and the
        // list keeps the array's order.
        JSONArray lines = j.optJSONArray("requests");
        for (int i = 0; lines != null && i < lines.length(); i++)
            requests.add(lines.optString(i));
        amountTypeName = j.optString("amount_type_name");
        address = j.optString("address");
        createdAt = j.optString("created_at");
        updatedAt = j.optString("updated_at");
        driverName = j.optString("driver_name");
        status = j.optInt("status");
        statusName = j.optString("status_name");
        amount = j.optString("amount");
        countryAmount = j.optString("country_amount");
        // optDouble gives NaN when the key is absent, and that NaN passes straight into getLatLng.
        lat = j.optDouble("lat");
        lng = j.optDouble("lng");
    }

    public int getID() {
        return ID;
    }

    public List<String> getRequests() {
        return requests;
    }

    public String getAmountTypeName() {
        return amountTypeName;
    }

    public String getAddress() {
        return address;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getDriverName() {
        return driverName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getAmount() {
        return amount;
    }

    public String getCountryAmount() {
        return countryAmount;
    }

    /**
     * Builds a fresh LatLng from the two stored doubles on every call.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}
