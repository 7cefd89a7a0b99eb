/*
 * Lists payment records, each row showing the id, type, amount, description and date exactly as
 * PaymentModel returns them, with no formatting added here. The row holder is static and uses
 * nothing from the adapter. Its views are looked up once when it is created, and only their text
 * changes on each bind.
 */
package com.evleren.jiwstore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.PaymentModel;

import java.util.List;

public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.PaymentView> {

    private final Context context;
    private final List<PaymentModel> payments;

    public PaymentsAdapter(List<PaymentModel> payments, Context context) {
        this.payments = payments;
        this.context = context;
    }

    @NonNull
    @Override
    public PaymentView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PaymentView(LayoutInflater.from(context).inflate(R.layout.view_payment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentView holder, int position) {
        holder.setup(payments.get(position));
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    static class PaymentView extends RecyclerView.ViewHolder {
        private final TextView reference_code;
        private final TextView type;
        private final TextView price;
        private final TextView description;
        private final TextView date;

        public PaymentView(@NonNull View itemView) {
            super(itemView);
            reference_code = itemView.findViewById(R.id.reference_code);
            type = itemView.findViewById(R.id.type);
            price = itemView.findViewById(R.id.price);
            description = itemView.findViewById(R.id.description);
            date = itemView.findViewById(R.id.date);
        }

        public void setup(PaymentModel paymentModel) {
            // String.valueOf turns the id into text; an int passed straight to setText would be
            // taken as a string resource id instead.
            reference_code.setText(String.valueOf(paymentModel.getId()));
            type.setText(paymentModel.getType());
            // The amount is shown as the model supplies it, with no currency symbol added, unlike
            // the order adapters, which format totals with the user's symbol.
            price.setText(paymentModel.getAmount());
            description.setText(paymentModel.getDescription());
            date.setText(paymentModel.getDate());
        }
    }
}
