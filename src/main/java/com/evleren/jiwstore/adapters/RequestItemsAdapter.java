/*
 * Edits a list of request items, each row showing the title with the unit price, an editable
 * weight field and a delete button. Typing a weight writes it back to the item, and both edits and
 * deletions report the new total from getTotalPrice to the listener. addItem and delete change the
 * constructor's list in place, so getItems returns the same list the caller passed in.
 */
package com.evleren.jiwstore.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.RequestItem;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Objects;

public class RequestItemsAdapter extends RecyclerView.Adapter<RequestItemsAdapter.RequestItemView> {

    private final List<RequestItem> items;
    private final OnWeightChangeListener listener;
    /**
     * The currency symbol passed to each item's getPriceFormat for the row title.
     */
    private final String symbol;

    public RequestItemsAdapter(OnWeightChangeListener listener, List<RequestItem> items, String symbol) {
        this.listener = listener;
        this.items = items;
        this.symbol = symbol;
    }

    /**
     * Adds price times weight for each item and casts the running total to int after every step,
     * so fractions are dropped at each addition. Prices 10 and 5 with weights 1.5 and 0.5 give 15,
     * then 15 + 2.5 = 17.5, which is cut to 17. An empty list gives 0.
     */
    public int getTotalPrice() {
        int total = 0;
        for (RequestItem item : items) {
            total = (int) (total + item.getPrice() * item.getWeight());
        }
        return total;
    }

    @NonNull
    @Override
    public RequestItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RequestItemView(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_waste_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RequestItemView holder, int position) {
        holder.setup(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(RequestItem item) {
        items.add(item);
        // Redraws every row; each rebind replaces that row's text watcher.
        this.notifyDataSetChanged();
    }

    public List<RequestItem> getItems() {
        return items;
    }

    public interface OnWeightChangeListener {
        void onWeightChanged(int totalPrice);
    }

    class RequestItemView extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextInputLayout weightNumber;
        private final View delete;
        /**
         * The watcher added by the latest bind, kept so the next bind can detach it; it is null
         * before the first bind, when there is nothing to detach.
         */
        private TextWatcher watcher;
        public RequestItemView(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            weightNumber = itemView.findViewById(R.id.weight_number);
            delete = itemView.findViewById(R.id.delete);
        }

        void setup(RequestItem requestItem) {
            title.setText(requestItem.getTitle() + " ( " + requestItem.getPriceFormat(symbol) + " ) ");
            // The watcher of an earlier bind is removed before the weight is written, so a recycled
            // row updates only the item it now shows.
            Objects.requireNonNull(weightNumber.getEditText()).removeTextChangedListener(watcher);
            // The weight is written while no watcher is attached, so filling the field does not
            // write back or call the listener; a weight of 2.0 shows as "2.0".
            Objects.requireNonNull(weightNumber.getEditText()).setText(String.valueOf(requestItem.getWeight()));
            Objects.requireNonNull(weightNumber.getEditText()).addTextChangedListener(watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    final String value = editable.toString();
                    if (value.isEmpty()) {
                        requestItem.setWeight(0);
                    } else {
                        // Text that is not a number yet, such as a lone ".", also counts as 0.
                        try {
                            // The whole field is parsed again after each edit, so typing "1", "1."
                            // and "1.5" sets the weight to 1, 0 and 1.5 in turn, and each change
                            // reports a fresh total.
                            requestItem.setWeight(Double.parseDouble(value));
                        } catch (NumberFormatException e) {
                            requestItem.setWeight(0);
                        }
                    }
                    if (listener != null) {
                        listener.onWeightChanged(getTotalPrice());
                    }
                }
            });
            delete.setOnClickListener(v -> {
                // The position is read at click time, not captured at bind, because earlier
                // deletions shift rows. NO_POSITION means the row no longer maps to an item, so
                // the click is ignored.
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                items.remove(position);
                // Only the removed row is notified, so the other rows keep their text and
                // watchers.
                notifyItemRemoved(position);
                if (listener != null) {
                    listener.onWeightChanged(getTotalPrice());
                }
            });
        }
    }
}
