/*
 * Shows a single order passed as a serialized OrderModel: its reference, status, date, the total
 * formatted with the stored user's currency symbol, and its products in a list.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.OrderItemsAdapter;
import com.evleren.jiwstore.models.OrderModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.Tools;

/**
 * One order from the "order" extra: its number, status, date, total and products.
 */
public class ActivityOrder extends AppCompatActivity {

    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_order);

        // Precondition: the activity must be started with an OrderModel under "order"; every line
        // below reads from it.
        OrderModel order = (OrderModel) getIntent().getSerializableExtra("order");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.reference_code)).setText("#" + order.getId());
        ((TextView) findViewById(R.id.status)).setText(order.getStatus());
        ((TextView) findViewById(R.id.date)).setText(order.getDate());
        ((TextView) findViewById(R.id.price)).setText(order.getTotalFormat(UserModel.getInstance(context).getSYMBOL()));

        RecyclerView rcy = findViewById(R.id.rcy);
        rcy.setLayoutManager(new LinearLayoutManager(context));
        // Products come from the order itself; nothing is fetched.
        rcy.setAdapter(new OrderItemsAdapter(order.getProducts(), context));
    }
}
