/*
 * Lists product variants, each row with an icon, title, price and an optional red dot. Taps are
 * reported through OnColorSelectedListener with the variant and its row position. Every row uses
 * the one image set by setProductIcon rather than an image of its own.
 */
package com.evleren.jiwstore.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.ProductModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ColorView> {
    private List<ProductModel> colors;
    private OnColorSelectedListener listener;
    /**
     * Shared by all rows, so setting it after rows are drawn changes only rows bound afterwards.
     */
    private String productIcon = "";

    public ColorsAdapter(List<ProductModel> colors, OnColorSelectedListener listener) {
        this.colors = colors;
        this.listener = listener;
    }

    /**
     * Returns this so the call can be chained right after the constructor.
     */
    public ColorsAdapter setProductIcon(String productIcon) {
        this.productIcon = productIcon;
        return this;
    }

    @NonNull
    @Override
    public ColorView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ColorView(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_color_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ColorView holder, int position) {
        holder.setup(colors.get(position));
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public interface OnColorSelectedListener {
        void onColorSelected(ProductModel product, int index);
    }

    class ColorView extends RecyclerView.ViewHolder {
        private final View redPoint;
        private final ImageView icon;
        private final TextView price;
        private final TextView title;
        private final View mainView;

        public ColorView(View mainView) {
            super(mainView);
            this.mainView = mainView;
            redPoint = mainView.findViewById(R.id.red_point);
            icon = mainView.findViewById(R.id.icon);
            price = mainView.findViewById(R.id.price);
            title = mainView.findViewById(R.id.bg_title);
        }

        void setup(ProductModel product) {
            try {
                Picasso.get().load(productIcon).placeholder(R.mipmap.ic_launcher).into(icon);
            } catch (Exception ignored) {
            }
            // The red dot is shown or hidden on every bind, so a recycled row never keeps the
            // state of the variant it showed before.
            if (product.isHaveRedPoint()) {
                redPoint.setVisibility(View.VISIBLE);
            } else
                redPoint.setVisibility(View.GONE);
            title.setText(product.getTitle());
            mainView.setOnClickListener(view -> {
                if (listener != null) {
                    // The position is read at click time, so it reflects the current row order; it
                    // is NO_POSITION while the row has no adapter position.
                    listener.onColorSelected(product, getAdapterPosition());
                }
            });
            // A fixed literal is passed as the symbol argument here, while BasketAdapter formats
            // prices with the user's symbol.
            price.setText(product.getFormatPrice("تومان"));
        }
    }
}
