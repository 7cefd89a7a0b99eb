/*
 * Holds one address parsed from the server's JSON, with every field read through optString, so a
 * missing key becomes an empty string. The state is kept as its code; setStates looks that code up
 * in a list of StateModel to find a display name, and getDescription joins the names, that state
 * name and the address lines into one line.
 */
package com.evleren.jiwstore.models;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * One of the user's addresses, keyed "billing" or "shipping"; its state is stored as a code and
 * shown by the name setStates finds for it.
 */
public class AddressModel implements Serializable {
    private final String key, title, first_name, last_name, phone, email, postcode, company, address_1, address_2, state;
    /**
     * Starts as the state code and changes only when setStates finds a match.
     */
    private String stateName;

    public AddressModel(JSONObject j) {
        key = j.optString("key");
        title = j.optString("title");
        first_name = j.optString("first_name");
        last_name = j.optString("last_name");
        phone = j.optString("phone");
        email = j.optString("email");
        postcode = j.optString("postcode");
        company = j.optString("company");
        address_1 = j.optString("address_1");
        address_2 = j.optString("address_2");
        state = j.optString("state");
        stateName = state;
    }

    public void setStates(List<StateModel> states) {
        // Scans the whole list; with several matching codes the last one wins, and with none the
        // code stays as the name.
        for (StateModel s : states)
            if (s.getCode().equals(state))
                stateName = s.getName();
    }

    /**
     * For example "Ali Rezaei - Tehran, Valiasr St. 12".
     */
    public String getDescription() {
        // address_2 is appended after a space only when non-empty, and an Arabic comma separates
        // the state name from address_1.
        return first_name + " " + last_name + " - " + stateName + "، " + address_1 + (address_2.isEmpty() ? "" : " " + address_2);
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCompany() {
        return company;
    }

    public String getAddress_1() {
        return address_1;
    }

    public String getAddress_2() {
        return address_2;
    }
}
