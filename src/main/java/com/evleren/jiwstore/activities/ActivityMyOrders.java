/*
 * Loads the user's orders from the server into a list, with a shimmer shown while the request
 * runs; each order becomes a row of OrdersAdapter.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.OrdersAdapter;
import com.evleren.jiwstore.models.OrderModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's orders, newest first as the server lists them.
 */
public class ActivityMyOrders extends AppCompatActivity {

    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_rcy);
        ((TextView) findViewById(R.id.title)).setText(R.string.my_orders);
        RecyclerView rcy = findViewById(R.id.rcy);
        rcy.setLayoutManager(new LinearLayoutManager(context));
        ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
        // The shimmer runs until one of the callbacks stops it.
        shimmer.showShimmer(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(UserModel.getInstance(context).getID()));
        NetworkManager.request_post(context, "https://store.example/cloner-api/orders", params, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                // On success the shimmer is stopped and removed from the layout before parsing, so
                // a parse failure leaves an empty screen with the error message.
                shimmer.hideShimmer();
                shimmer.setVisibility(View.GONE);
                try {
                    JSONArray array = response.getJSONArray("orders");
                    List<OrderModel> orders = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                        orders.add(new OrderModel(array.getJSONObject(i)));
                    rcy.setAdapter(new OrdersAdapter(orders, context));
                } catch (Exception e) {
                    // Parsing errors fall through to onFailed, which stops the shimmer again and
                    // shows the connection message.
                    onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                // Here the shimmer is only stopped, not hidden, so its placeholder stays on screen
                // after a network failure.
                shimmer.hideShimmer();
                Tools.errorMessage(context, getString(R.string.check_internet_connection));
            }
        });
    }

    /**
     * Public with a View parameter, as a layout android:onClick handler requires.
     */
    public void _finish(View view) {
        finish();
    }
}
