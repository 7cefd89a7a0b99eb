/*
 * Runs the sign-up form. It loads countries and their cities into two spinners and checks the name
 * and phone number. It then posts the phone and email to the register request endpoint. On result
 * 2 it opens ActivityAuth with every form value for the verification step. If ActivityAuth returns
 * RESULT_OK, this screen passes RESULT_OK to its own caller and closes. Spinner positions become
 * server IDs through the parallel countriesIds and citiesIds lists, and citiesObj holds each
 * country's cities.
 */
package com.evleren.jiwstore.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.evleren.jiwstore.R;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.kusu.library.LoadingButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityRegister extends AppCompatActivity {

    private AppCompatSpinner countries, cities;
    /**
     * Index i of each list holds the ID shown at position i of the matching spinner.
     */
    private List<Integer> countriesIds = new ArrayList<>(), citiesIds = new ArrayList<>();
    private final Context context = this;
    private TextInputLayout email, input, inputName;
    /**
     * Keyed by country ID as a string; each value is an array of city objects with ID and title.
     */
    private JSONObject citiesObj;

    /**
     * Request code for ActivityAuth. onActivityResult does not compare it, so any RESULT_OK closes
     * the form.
     */
    private static final int AUTH_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.view_register);

        countries = findViewById(R.id.countries);
        cities = findViewById(R.id.cities);
        input = findViewById(R.id.input);
        email = findViewById(R.id.email);
        inputName = findViewById(R.id.inputName);

        LoadingButton btn_register = findViewById(R.id.btn_register);
        findViewById(R.id.information).setOnClickListener(v -> {
            // Opens a fixed page of the shop site in an external viewer through ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/%d8%b3%db%8c%d8%a7%d8%b3%d8%aa-%d8%ad%d9%81%d8%b8-%d8%ad%d8%b1%db%8c%d9%85-%d8%ae%d8%b5%d9%88%d8%b5%db%8c/")));
        });
        btn_register.setOnClickListener(v -> {
            String _phoneNumber = input.getEditText().getText().toString();
            final String _email = email.getEditText().getText().toString();
            // A spinner with no selection (a country without cities) sends an empty ID.
            final int country = countries.getSelectedItemPosition(), city = cities.getSelectedItemPosition();
            final String _country = country < 0 ? "" : String.valueOf(countriesIds.get(country));
            final String _city = city < 0 ? "" : String.valueOf(citiesIds.get(city));
            final String _name = inputName.getEditText().getText().toString();
            // Names of six characters or fewer are rejected: "abcdef" fails and "abcdefg" passes.
            // Email, country and city are not checked here.
            if (_name.isEmpty() || _name.length() <= 6)
                inputName.setError(getString(R.string.name_is_so_low));
            else if (_phoneNumber.isEmpty() || !Tools.checkMobileAuthentication(_phoneNumber))
                input.setError(getString(R.string.phone_number_is_not_valid));
            else {
                btn_register.showLoading();
                HashMap<String, String> params = new HashMap<>();
                // Only phone and email go to this request. Country, city and name travel on to
                // ActivityAuth as extras.
                params.put("phone_number", _phoneNumber);
                params.put("register_email", _email);

                NetworkManager.request_post(context, "https://shop.example/requests/request_register/", params, null, false, new NetworkManager.OnRequestNetworkListener() {
                    @Override
                    public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                        try {
                            // Result 2 moves on to verification; any other value shows the server
                            // message and leaves the form as it is.
                            if (response.getInt("result") == 2) {
                                btn_register.hideLoading();
                                Intent intent = new Intent(context, ActivityAuth.class);
                                // The link extra carries the register_auth endpoint URL to
                                // ActivityAuth.
                                intent.putExtra("link", "https://shop.example/cloner-api/register_auth");
                                intent.putExtra("_phoneNumber", _phoneNumber);
                                intent.putExtra("_email", _email);
                                intent.putExtra("_country", _country);
                                intent.putExtra("_city", _city);
                                intent.putExtra("_name", _name);
                                startActivityForResult(intent, AUTH_REQUEST);
                            } else {
                                btn_register.hideLoading();
                                Tools.errorMessage(context, response.getString("message"));
                            }
                        } catch (Exception e) {
                            // A response without result or message is reported like a connection
                            // failure.
                            onFailed(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String text) {
                        btn_register.hideLoading();
                        Tools.errorMessage(context, getString(R.string.check_internet_connection));
                    }
                });
            }
        });
        // Starts the asynchronous country load. The spinner stays empty until its success handler
        // sets the adapter.
        request_register_info();

        // Each later country choice replaces the city list.
        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                handle_cities_list();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Shows a shimmer while it fetches, with no parameters, the country list and the per-country
     * city map. Without that data the form cannot be filled, so any failure closes the activity.
     */
    private void request_register_info() {
        ShimmerFrameLayout shimmer = findViewById(R.id.shimmer_view_container);
        shimmer.startShimmer();
        NetworkManager.request_post(context, "https://shop.example/cloner-api/register_info", null, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                shimmer.hideShimmer();
                try {
                    citiesObj = response.getJSONObject("cities");
                    JSONArray countryListJO = response.getJSONArray("countries");
                    List<String> countryList = new ArrayList<>();
                    for (int i = 0; i < countryListJO.length(); i++) {
                        JSONObject f = countryListJO.getJSONObject(i);
                        countryList.add(f.getString("title"));
                        // Titles and IDs are appended together, which keeps position i and
                        // countriesIds index i matched.
                        countriesIds.add(f.getInt("ID"));
                    }
                    countries.setAdapter(new ArrayAdapter<>(context, R.layout.view_spinner, countryList));
                    // Called directly so the cities of the initially selected country appear
                    // without waiting for the listener.
                    handle_cities_list();
                } catch (Exception e) {
                    onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String text) {
                shimmer.hideShimmer();
                Tools.errorMessage(context, getString(R.string.check_internet_connection));
                // The screen closes on failure instead of showing an empty form.
                finish();
            }
        });
    }

    /**
     * Replaces the city list for the selected country. On a missing key or a bad entry the list
     * and IDs are left empty.
     */
    private void handle_cities_list() {
        try {
            // An empty country spinner reports position -1, and get(-1) then throws. The catch
            // turns that into an empty city list.
            JSONArray citiesList = citiesObj.getJSONArray(String.valueOf(countriesIds.get(countries.getSelectedItemPosition())));
            citiesIds.clear();
            List<String> cityTitles = new ArrayList<>();
            for (int i = 0; i < citiesList.length(); i++) {
                JSONObject f = citiesList.getJSONObject(i);
                cityTitles.add(f.getString("title"));
                citiesIds.add(f.getInt("ID"));
            }
            cities.setAdapter(new ArrayAdapter<>(context, R.layout.view_spinner, cityTitles));
        } catch (Exception ignored) {
            citiesIds.clear();
            cities.setAdapter(new ArrayAdapter<>(context, R.layout.view_spinner, new ArrayList<String>()));
        }
    }

    /**
     * Opens the site address from the site_url_full string resource through ACTION_VIEW.
     */
    public void _site(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.site_url_full))));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is passed on; a cancelled verification leaves the form open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
