package com.evleren.jiwstore.models;

import org.json.JSONObject;

/**
 * A state (province) an address can name by its code.
 */
public class StateModel {
    private final String code, name;

    public StateModel(JSONObject j) {
        // The code is what an address refers to; a missing key gives "".
        code = j.optString("code");
        name = j.optString("name");
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
