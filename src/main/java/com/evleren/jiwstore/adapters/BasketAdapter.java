/*
 * Lists basket products, each with an image, title, optional colour, price times count and a
 * quantity stepper. Removing a row deletes the product from the shared BasketModel and from this
 * list, then calls the OnRemoveListener. The plus and minus buttons only change the product's
 * count and the row text. Tapping a row opens ActivityVisitProduct for that product with the
 * current list attached.
 */
package com.evleren.jiwstore.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.activities.ActivityVisitProduct;
import com.evleren.jiwstore.models.BasketModel;
import com.evleren.jiwstore.models.ProductModel;
import com.evleren.jiwstore.models.UserModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BasketAdapter extends RecyclerView.Adapter<BasketAdapter.BasketView> {
    private final Context context;
    private OnRemoveListener removeListener;
    private List<ProductModel> products;
    /**
     * Read once in the constructor; its symbol is used to format every price.
     */
    private UserModel user;

    public BasketAdapter(List<ProductModel> products, Context context) {
        this.products = products;
        this.context = context;
        user = UserModel.getInstance(context);
    }

    @NonNull
    @Override
    public BasketAdapter.BasketView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BasketAdapter.BasketView(LayoutInflater.from(context).inflate(R.layout.view_basket_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BasketAdapter.BasketView holder, final int position) {
        holder.setup(products.get(position));
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * The old list is emptied before the reference is swapped, so any other holder of that old
     * list sees it empty afterwards; all rows are then redrawn from the new list.
     */
    public void updateBasket(List<ProductModel> products) {
        this.products.clear();
        this.products = products;
        notifyDataSetChanged();
    }

    public List<ProductModel> getBasket() {
        return products;
    }

    public void setRemoveListener(OnRemoveListener listener) {
        this.removeListener = listener;
    }

    public interface OnRemoveListener {
        void onRemoved();
    }

    class BasketView extends RecyclerView.ViewHolder {
        private final ImageView remove_basket, icon, min, add;
        private final TextView tv, title, price, color;
        private final View mainView;

        public BasketView(View itemView) {
            super(itemView);
            this.mainView = itemView;
            this.remove_basket = itemView.findViewById(R.id.remove_basket);
            this.icon = itemView.findViewById(R.id.icon);
            this.min = itemView.findViewById(R.id.min);
            this.add = itemView.findViewById(R.id.add);
            this.title = itemView.findViewById(R.id.title);
            this.price = itemView.findViewById(R.id.price);
            this.tv = itemView.findViewById(R.id.tv);
            this.color = itemView.findViewById(R.id.color);
        }

        @SuppressLint("SetTextI18n")
        public void setup(ProductModel product) {
            try {
                // Any failure to start the load falls back to the launcher icon, the same image
                // used as placeholder and on error.
                Picasso.get().load(product.getThumbnail()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(icon);
            } catch (Exception ignored) {
                icon.setImageResource(R.mipmap.ic_launcher);
            }
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Attaches the whole current basket list to the product before it is passed as
                    // an extra, so the product screen receives the list with it.
                    product.setProducts(products);
                    Intent intent = new Intent(context, ActivityVisitProduct.class);
                    intent.putExtra("product", product);
                    context.startActivity(intent);
                }
            });
            title.setText(product.getTitle());
            // The colour line appears only when the product has a non-empty colour.
            if (!product.getColor().isEmpty()) {
                this.color.setVisibility(View.VISIBLE);
                this.color.setText(product.getColor());
            } else this.color.setVisibility(View.GONE);
            // The text is the formatted price followed by the count, e.g. " x3" for a count of 3.
            price.setText(product.getFormatPrice(user.getSYMBOL()) + " x" + product.getCount());
            this.tv.setText(String.valueOf(product.getCount()));
            remove_basket.setOnClickListener(view -> {
                // Reads the position at click time, not at bind time, because earlier removals
                // shift the rows; NO_POSITION (a row already removed or a stale layout) is ignored.
                int position = BasketView.this.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                // The product is removed from BasketModel by object, and the row is removed from
                // this list by position.
                BasketModel basket = BasketModel.getInstance(context);
                basket.removeAtBasket(product);
                products.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
                // Called after the row is gone, so the listener sees the list without it.
                if (removeListener != null) {
                    removeListener.onRemoved();
                }
            });

            min.setOnClickListener(view -> {
                // The count is read back from the row text, so the text and product.setCount must
                // stay in step; the minus button never goes below 1, e.g. a count of 1 stays 1.
                int count = Integer.parseInt(tv.getText().toString());
                if (count > 1) {
                    count = count - 1;
                    tv.setText(String.valueOf(count));
                    product.setCount(count);
                    price.setText(product.getFormatPrice(user.getSYMBOL()) + " x" + product.getCount());
                }
            });

            add.setOnClickListener(view -> {
                int count = Integer.parseInt(tv.getText().toString());
                count = count + 1;
                // An existing product with zero inventory has no cap. Otherwise the new count may
                // not exceed the inventory: with inventory 5, going from 5 to 6 is refused. A
                // product that does not exist and has inventory 0 can never be increased.
                if ((!product.isExists() || product.getProduct_inventory() != 0) && count > product.getProduct_inventory())
                    return;
                tv.setText(String.valueOf(count));
                product.setCount(count);
                price.setText(product.getFormatPrice(user.getSYMBOL()) + " x" + product.getCount());
            });

        }
    }
}
