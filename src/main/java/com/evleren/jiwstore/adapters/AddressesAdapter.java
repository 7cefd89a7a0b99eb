/*
 * Binds a list of addresses to rows that show a title and a description, each with an edit button
 * that opens ActivityUpdateAddress for that address. The list is held by reference, so changes the
 * caller makes appear after the adapter is notified.
 */
package com.evleren.jiwstore.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.activities.ActivityUpdateAddress;
import com.evleren.jiwstore.models.AddressModel;

import java.util.List;

public class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.AddressView> {
    private final Context context;
    private final List<AddressModel> addresses;

    public AddressesAdapter(List<AddressModel> addresses, Context context) {
        this.addresses = addresses;
        this.context = context;
    }

    @NonNull
    @Override
    public AddressesAdapter.AddressView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AddressesAdapter.AddressView(LayoutInflater.from(context).inflate(R.layout.view_address_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AddressesAdapter.AddressView holder, int position) {
        holder.setup(addresses.get(position));
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * The server lists the billing address first.
     */
    public String getBillingAddress() {
        // An empty list throws IndexOutOfBoundsException here; only address_1 of the first entry
        // is returned.
        return addresses.get(0).getAddress_1();
    }

    class AddressView extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView description;
        private final Button edit;

        public AddressView(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            edit = itemView.findViewById(R.id.edit);

        }

        void setup(AddressModel address) {
            title.setText(address.getTitle());
            description.setText(address.getDescription());
            // The listener is set again on every bind and captures the address being bound, so a
            // recycled row opens the address it currently shows.
            edit.setOnClickListener(view -> {
                Intent intent = new Intent(context, ActivityUpdateAddress.class);
                // putExtra accepts the model because AddressModel is Serializable or Parcelable;
                // the edit screen receives it under the key address.
                intent.putExtra("address", address);
                context.startActivity(intent);
            });
        }
    }
}
