/*
 * Lets the signed-in user edit their profile, including country, city and password. onCreate binds
 * the views and the save button, while getData fetches the stored profile. That fetch fills the
 * text fields through init and builds the country spinner. Selecting a country makes checkCities
 * rebuild the city spinner from the shared cities object. Spinner positions become server IDs
 * through the parallel countriesID and citiesID lists. init and the spinner code use views that
 * readTools assigns, so they depend on readTools having run first.
 */
package com.evleren.jiwstore.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.kusu.library.LoadingButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityProfile extends AppCompatActivity {
    private EditText name, display_name, phoneNumber, email, lastName, currentPassword, newPassword;
    private final Context context = this;
    private Spinner countriesSP, citiesSP;
    /**
     * countryPosition is the spinner index of the saved country. cityId is the saved city's server
     * ID, which checkCities preselects when it appears in a country's list.
     */
    private int countryPosition, cityId;
    /**
     * Maps a country ID, written as a string key such as "9", to an array of city objects that
     * each carry an ID and a title.
     */
    private JSONObject cities;
    /**
     * Index i holds the ID of the country title at spinner position i, because both are appended
     * in the same loop.
     */
    private final List<Integer> countriesID = new ArrayList<>();
    /**
     * Parallel to the city spinner entries. It is cleared and refilled on every country change.
     */
    private final List<Integer> citiesID = new ArrayList<>();
    private UserModel user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_edit_profile);

        user = UserModel.getInstance(context);
        // Starts the server profile fetch behind a wait dialog; its success handler fills the
        // fields and the country spinner.
        getData();
        // init is handed over as the callback, so the text fields can be refilled from the model.
        user.update(true, this::init);
        readTools();
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Fills the text fields from the model as it stands now, before the server profile
        // arrives.
        init();

        LoadingButton update = findViewById(R.id.btn_save);
        update.setOnClickListener(v -> {
            update.showLoading();
            HashMap<String, String> param = new HashMap<>();
            param.put("user_id", String.valueOf(user.getID()));
            // A spinner with no selection (profile request failed, a country without cities)
            // sends an empty ID.
            final int country = countriesSP.getSelectedItemPosition(), city = citiesSP.getSelectedItemPosition();
            // A valid position indexes countriesID directly, since both lists were filled
            // together.
            param.put("country", country < 0 ? "" : String.valueOf(countriesID.get(country)));
            param.put("city", city < 0 ? "" : String.valueOf(citiesID.get(city)));
            param.put("first_name", name.getText().toString());
            param.put("last_name", lastName.getText().toString());
            param.put("display_name", display_name.getText().toString());
            param.put("phone_number", phoneNumber.getText().toString());
            param.put("email", email.getText().toString());
            // Both password fields are sent as typed, even when empty.
            param.put("current_password", currentPassword.getText().toString());
            param.put("new_password", newPassword.getText().toString());

            NetworkManager.request_post(context, "https://shop.example/cloner-api/profile-update", param, null, true, new NetworkManager.OnRequestNetworkListener() {
                @Override
                public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                    try {
                        // Result 2 counts as success and closes the screen. Any other value shows
                        // the server's message and keeps the form open for correction.
                        if (response.getInt("result") == 2) {
                            update.hideLoading();
                            Tools.successMessage(context, response.getString("message"));
                            finish();
                        }
                        else {
                            update.hideLoading();
                            Tools.errorMessage(context, response.getString("message"));
                        }
                    } catch (Exception e) {
                        // A response without result or message is handled as a network failure.
                        onFailed(e.getMessage());
                    }
                }

                @Override
                public void onFailed(String text) {
                    // Loading is hidden on every failure path before the fixed message is shown.
                    update.hideLoading();
                    Tools.errorMessage(context, "اتصال اینترنتی خود را بررسی کنید.");
                }
            });
        });
    }

    private void getData() {
        HashMap<String, String> param = new HashMap<>();
        param.put("user_id", String.valueOf(user.getID()));
        Dialog dialog = NetworkManager.get_wait_dialog(context);
        dialog.show();
        NetworkManager.request_post(context, "https://shop.example/cloner-api/profile", param, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                // The dialog is closed before parsing, so it disappears whether or not the parse
                // succeeds.
                dialog.dismiss();
                try {
                    JSONObject profile = response.getJSONObject("profile");
                    // getInt and getJSONObject throw on a missing key, which sends the whole
                    // response to onFailed.
                    int country = profile.getInt("country");
                    cityId = profile.getInt("city");
                    cities = profile.getJSONObject("cities");
                    JSONArray countriesJA = profile.getJSONArray("countries");
                    // The profile object is stored into the model before init, so init shows the
                    // server values.
                    user.setUserDataByJsonObject(profile);
                    user.APPLY();
                    init();
                    List<String> countries = new ArrayList<>();
                    // Example: countries [{ID 5}, {ID 9}] with saved country 9 give countriesID
                    // [5, 9] and countryPosition 1.
                    for (int i = 0; i < countriesJA.length(); i++) {
                        JSONObject countryJO = countriesJA.getJSONObject(i);
                        int id = countryJO.getInt("ID");
                        countriesID.add(id);
                        countries.add(countryJO.getString("title"));
                        // The spinner position of the saved country; it stays 0 when the saved
                        // country is absent from the list.
                        if (id == country)
                            countryPosition = i;
                    }
                    countriesSP.setAdapter(new ArrayAdapter<>(context, R.layout.view_spinner, countries));
                    // The listener is attached only after the adapter exists, so checkCities
                    // always finds countriesID filled.
                    readSPListener();
                } catch (Exception e) {
                    onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String text) {
                dialog.dismiss();
                Tools.errorMessage(context, getString(R.string.check_internet_connection));
            }
        });
    }

    /**
     * Every country selection rebuilds the city list. The final setSelection moves the spinner to
     * the saved country, and the listener then loads that country's cities.
     */
    private void readSPListener() {
        countriesSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                checkCities(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        countriesSP.setSelection(countryPosition);
    }

    /**
     * Rebuilds the city spinner for the country at position i. A missing key or a bad entry leaves
     * the city list and IDs empty.
     */
    public void checkCities(int i) {
        try {
            // The country ID becomes the key; for ID 9 the lookup is cities.getJSONArray("9").
            JSONArray citiesJA = cities.getJSONArray(String.valueOf(countriesID.get(i)));
            citiesID.clear();
            List<String> citiesList = new ArrayList<>();
            // Example: cities [{ID 3}, {ID 7}] with cityId 7 leave c at 1, so the second city is
            // selected.
            int c = 0;
            for (int j = 0; j < citiesJA.length(); j++) {
                JSONObject city = citiesJA.getJSONObject(j);
                int id = city.getInt("ID");
                citiesID.add(id);
                citiesList.add(city.getString("title"));
                if (id == cityId)
                    c = j;
            }
            citiesSP.setAdapter(new ArrayAdapter<>(context, R.layout.view_spinner, citiesList));
            // Position 0 is the spinner's default already, so it is not set again. This also
            // covers the case where cityId has no match.
            if (c > 0)
                citiesSP.setSelection(c);
        } catch (Exception ignored) {
            citiesID.clear();
            citiesSP.setAdapter(new ArrayAdapter<>(context, R.layout.view_spinner, new ArrayList<String>()));
        }
    }

    /**
     * The display name field is always built as first name, a space, then last name; first "X" and
     * last "Y" give "X Y".
     */
    void init() {
        name.setText(user.getFIRST_NAME());
        lastName.setText(user.getLAST_NAME());
        display_name.setText(user.getFIRST_NAME() + " " + user.getLAST_NAME());
        phoneNumber.setText(user.getMOBILE());
        email.setText(user.getEMAIL());
    }

    /**
     * Binds every view this screen uses. It must run before init or either spinner is touched.
     */
    private void readTools() {
        countriesSP = findViewById(R.id.countriesSP);
        citiesSP = findViewById(R.id.citiesSP);
        name = findViewById(R.id.name);
        lastName = findViewById(R.id.last_name);
        display_name = findViewById(R.id.display_name);
        phoneNumber = findViewById(R.id.phone_number);
        email = findViewById(R.id.email);
        currentPassword = findViewById(R.id.current_password);
        newPassword = findViewById(R.id.new_password);
    }
}
