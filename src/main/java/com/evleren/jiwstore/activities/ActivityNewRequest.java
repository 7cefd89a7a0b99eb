/*
 * Builds a waste pickup request and posts it. Buttons loaded from the server add items to
 * RequestItemsAdapter, which reports a total price that is shown with the currency symbol; the map
 * screen returns a latitude and longitude through onActivityResult into setLocation, the only
 * writer of lat and lng. Submitting sends the user, the request id when editing, the point, the
 * address and the items with their weights under indexed keys, and on result 2 shows the message
 * and closes.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.RequestItemsAdapter;
import com.evleren.jiwstore.models.HistoryModel;
import com.evleren.jiwstore.models.RequestItem;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.kusu.library.LoadingButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A waste pickup request: kinds of waste with their weights, a point picked on the map and an
 * address. Opened with a "WASTE" extra it edits that request.
 */
public class ActivityNewRequest extends AppCompatActivity {

    private final Context context = this;
    /**
     * Request code used to recognise the map screen's result.
     */
    private static final int MAP_REQUEST = 1;
    private RequestItemsAdapter adapter;
    private TextView location;
    /**
     * Kept as strings and sent as they are; both stay null until an edited request or the map sets
     * them.
     */
    private String lat, lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_new_request);

        UserModel user = UserModel.getInstance(context);
        HistoryModel waste = (HistoryModel) getIntent().getSerializableExtra("WASTE");
        TextView total = findViewById(R.id.total);
        EditText address = findViewById(R.id.address);
        location = findViewById(R.id.location);

        RecyclerView rcy = findViewById(R.id.rcy);
        rcy.setLayoutManager(new LinearLayoutManager(context));
        // The adapter starts empty and calls back with a total price, formatted for example from
        // 12500 to 12,500 plus the symbol in an English locale.
        adapter = new RequestItemsAdapter(totalPrice -> total.setText(new DecimalFormat("#,###,###").format(totalPrice) + " " + user.getSYMBOL()), new ArrayList<>(), user.getSYMBOL());
        rcy.setAdapter(adapter);

        // When editing, the point and address are filled from the request; the item list still
        // starts empty.
        if (waste != null) {
            setLocation(String.valueOf(waste.getLatLng().latitude), String.valueOf(waste.getLatLng().longitude));
            address.setText(waste.getAddress());
        }

        findViewById(R.id.back).setOnClickListener(v -> finish());
        location.setOnClickListener(v -> {
            Intent intent = new Intent(context, ActivityRequestMap.class);
            // The current point goes to the map under "lat" and "lng"; both are null for a new
            // request with no point picked yet.
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            startActivityForResult(intent, MAP_REQUEST);
        });

        LoadingButton submit = findViewById(R.id.btn_submit);
        submit.setOnClickListener(v -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", String.valueOf(user.getID()));
            // Only an edit adds request_id; a new request leaves the key out.
            if (waste != null)
                params.put("request_id", String.valueOf(waste.getID()));
            params.put("lat", lat);
            params.put("lng", lng);
            params.put("address", address.getText().toString());
            List<RequestItem> items = adapter.getItems();
            // Items and weights go out as parallel indexed keys; two items give items[0],
            // weights[0], items[1], weights[1], each pair taken from the same item.
            for (int i = 0; i < items.size(); i++) {
                params.put("items[" + i + "]", String.valueOf(items.get(i).getID()));
                params.put("weights[" + i + "]", String.valueOf(items.get(i).getWeight()));
            }
            submit.showLoading();
            NetworkManager.request_post(context, "https://shop-backend.example/cloner-api/new-request", params, null, false, new NetworkManager.OnRequestNetworkListener() {
                @Override
                public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                    submit.hideLoading();
                    try {
                        if (response.getInt("result") == 2) {
                            Tools.successMessage(context, response.getString("message"));
                            finish();
                        } else
                            Tools.errorMessage(context, response.getString("message"));
                    } catch (Exception e) {
                        onFailed(e.getMessage());
                    }
                }

                @Override
                public void onFailed(String error) {
                    submit.hideLoading();
                    Tools.errorMessage(context, getString(R.string.check_internet_connection));
                }
            });
        });

        requestItems();
    }

    /**
     * Each kind of waste becomes a button that adds one more item of that kind to the list.
     */
    private void requestItems() {
        NetworkManager.request_post(context, "https://shop-backend.example/cloner-api/request-items", null, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                try {
                    JSONArray items = response.getJSONArray("items");
                    LinearLayout items_list = findViewById(R.id.items_list);
                    // Old buttons are removed so a repeated response does not duplicate them.
                    items_list.removeAllViews();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        Button button = (Button) LayoutInflater.from(context).inflate(R.layout.view_button, items_list, false);
                        button.setText(new RequestItem(item).getTitle());
                        // Each tap builds a fresh RequestItem from the same JSON, so repeated taps
                        // add separate entries rather than one shared object.
                        button.setOnClickListener(v -> adapter.addItem(new RequestItem(item)));
                        items_list.addView(button);
                    }
                } catch (Exception e) {
                    onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                Tools.errorMessage(context, getString(R.string.check_internet_connection));
            }
        });
    }

    /**
     * The one place that updates lat, lng and the shown text together; "35.7" and "51.4" show as
     * "35.7, 51.4".
     */
    private void setLocation(String lat, String lng) {
        this.lat = lat;
        this.lng = lng;
        location.setText(lat + ", " + lng);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled map, or one returning no data, keeps the current point.
        if (requestCode == MAP_REQUEST && resultCode == RESULT_OK && data != null)
            setLocation(data.getStringExtra("lat"), data.getStringExtra("lng"));
    }
}
