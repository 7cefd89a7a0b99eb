/*
 * Lets the user pay an order that was already submitted: it shows the order number and the amount
 * due, loads the payment gateways into a radio group, and lets an address be picked in
 * ActivityAddresses, whose result is kept in selectedAddress. Paying posts the user, order,
 * checked gateway key, gift code and address; on result 2 the basket is cleared and either the
 * returned pay URL is opened or, when it is empty, a success message is shown and the screen
 * closes. Gateways are requested after the pay button is wired, so a tap before they arrive finds
 * no checked gateway.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.BasketModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.kusu.library.LoadingButton;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pays a submitted order: the order number and price less the gift price, a gateway (cash on
 * delivery included) and the address chosen in ActivityAddresses.
 */
public class ActivityCheckout extends AppCompatActivity {

    private final Context context = this;
    /**
     * Request code that ties onActivityResult back to the address picker.
     */
    private static final int ADDRESS_REQUEST = 1;
    private RadioGroup gatewaysList;
    private TextView address;
    /**
     * Empty until an address comes back, and sent as an empty string if the user pays without
     * picking one.
     */
    private String selectedAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_checkout);

        UserModel user = UserModel.getInstance(context);
        int orderId = getIntent().getIntExtra("order_id", 0);
        // Amount due is the price minus the gift price, each 0 when its extra is absent; for
        // example 150000 and 20000 give 130000, which the pattern below shows as 130,000 followed
        // by the currency symbol in an English locale.
        int price = getIntent().getIntExtra("price", 0) - getIntent().getIntExtra("gift_price", 0);

        ((TextView) findViewById(R.id.order_id)).setText("#" + orderId);
        ((TextView) findViewById(R.id.price)).setText(new DecimalFormat("#,###,###").format(price) + " " + user.getSYMBOL());
        gatewaysList = findViewById(R.id.gatewaysList);
        address = findViewById(R.id.address);
        // Opens the address list for a result; the chosen address arrives in onActivityResult.
        address.setOnClickListener(v -> startActivityForResult(new Intent(context, ActivityAddresses.class), ADDRESS_REQUEST));
        findViewById(R.id.back).setOnClickListener(v -> finish());

        LoadingButton pay = findViewById(R.id.btn_pay);
        pay.setOnClickListener(v -> {
            // When nothing is checked the group returns -1 (View.NO_ID) and findViewById gives
            // null, which the next check catches.
            RadioButton gateway = gatewaysList.findViewById(gatewaysList.getCheckedRadioButtonId());
            if (gateway == null) {
                Tools.errorMessage(context, getString(R.string.first_select_gateway));
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", String.valueOf(user.getID()));
            params.put("order_id", String.valueOf(orderId));
            // The tag is the gateway key set in requestGateways, not the title shown on the
            // button.
            params.put("gateway", (String) gateway.getTag());
            params.put("gift_code", getIntent().getStringExtra("gift_code"));
            params.put("address", selectedAddress);
            // Loading stays on until one of the two callbacks below hides it.
            pay.showLoading();
            NetworkManager.request_post(context, "https://store.example/cloner-api/order-pay", params, null, false, new NetworkManager.OnRequestNetworkListener() {
                @Override
                public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                    pay.hideLoading();
                    try {
                        // 2 is the server's success code; any other value comes with a message
                        // that is shown instead.
                        if (response.getInt("result") == 2) {
                            // The basket is emptied before the payment page opens, so it stays
                            // cleared even if the online payment is not completed.
                            BasketModel.getInstance(context).clear();
                            String pay_url = response.getString("pay_url");
                            // A non-empty URL is opened in an outside viewer while this screen
                            // stays open; an empty one ends the checkout here with the server's
                            // message.
                            if (!pay_url.isEmpty())
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pay_url)));
                            else {
                                Tools.successMessage(context, response.getString("message"));
                                finish();
                            }
                        } else
                            Tools.errorMessage(context, response.getString("message"));
                    } catch (Exception e) {
                        onFailed(e.getMessage());
                    }
                }

                @Override
                public void onFailed(String error) {
                    pay.hideLoading();
                    Tools.errorMessage(context, getString(R.string.check_internet_connection));
                }
            });
        });

        requestGateways();
    }

    private void requestGateways() {
        NetworkManager.request_post(context, "https://store.example/cloner-api/gateways", null, null, true, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                try {
                    JSONArray gateways = response.getJSONArray("gateways");
                    // Earlier buttons are removed so a repeated response does not add them twice.
                    gatewaysList.removeAllViews();
                    for (int i = 0; i < gateways.length(); i++) {
                        JSONObject gw = gateways.getJSONObject(i);
                        RadioButton rb = (RadioButton) LayoutInflater.from(context).inflate(R.layout.view_check_out_radio, gatewaysList, false);
                        rb.setText(gw.getString("title"));
                        rb.setTag(gw.getString("key"));
                        gatewaysList.addView(rb);
                        // checked through the group once added, when the group has given it an id
                        if (i == 0)
                            gatewaysList.check(rb.getId());
                    }
                } catch (Exception e) {
                    // A malformed reply shows the connection message and keeps whatever buttons
                    // were added before the error.
                    onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                Tools.errorMessage(context, getString(R.string.check_internet_connection));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the address picker that carries data changes the address; backing
        // out keeps the previous choice.
        if (requestCode == ADDRESS_REQUEST && resultCode == RESULT_OK && data != null) {
            selectedAddress = data.getStringExtra("address");
            address.setText(selectedAddress);
        }
    }
}
