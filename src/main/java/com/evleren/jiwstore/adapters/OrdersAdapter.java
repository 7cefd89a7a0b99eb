/*
 * Lists orders with their id, status, date and formatted total, and opens ActivityOrder for the
 * tapped row. Each bind rewrites all four fields and replaces the row's click listener, so a
 * recycled row keeps nothing of the order it showed before. The currency symbol comes from a
 * UserModel fetched once in the constructor.
 */
package com.evleren.jiwstore.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.activities.ActivityOrder;
import com.evleren.jiwstore.models.OrderModel;
import com.evleren.jiwstore.models.UserModel;

import java.util.List;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrderView> {

    private final List<OrderModel> orders;
    private final Context context;
    private final UserModel user;

    public OrdersAdapter(List<OrderModel> orders, Context context) {
        this.orders = orders;
        this.context = context;
        user = UserModel.getInstance(context);
    }

    @NonNull
    @Override
    public OrderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderView(LayoutInflater.from(context).inflate(R.layout.view_order_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OrderView holder, int position) {
        holder.setup(orders.get(position));
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    class OrderView extends RecyclerView.ViewHolder {
        private final TextView reference_code;
        private final TextView status;
        private final TextView price;
        private final TextView date;
        private final View mainView;

        public OrderView(@NonNull View itemView) {
            super(itemView);
            mainView = itemView;
            reference_code = itemView.findViewById(R.id.reference_code);
            status = itemView.findViewById(R.id.status);
            date = itemView.findViewById(R.id.date);
            price = itemView.findViewById(R.id.price);
        }


        void setup(OrderModel orderModel) {
            // The id is shown after a "#", so id 57 reads "#57".
            reference_code.setText("#" + orderModel.getId());
            status.setText(orderModel.getStatus());
            date.setText(orderModel.getDate());
            price.setText(orderModel.getTotalFormat(user.getSYMBOL()));
            // The listener captures this bind's orderModel, so it has to be set again on each bind
            // rather than once in the holder constructor.
            mainView.setOnClickListener(view -> {
                Intent intent = new Intent(context, ActivityOrder.class);
                // The order is passed under the key "order", which ActivityOrder has to read with
                // the same key; putExtra accepts it only because OrderModel is Serializable or
                // Parcelable.
                intent.putExtra("order", orderModel);
                context.startActivity(intent);
            });
        }
    }
}
