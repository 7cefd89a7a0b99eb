/*
 * Lists the products of one order, each row showing the product's title and a price line built
 * from its formatted price and its count. The currency symbol comes from the UserModel instance
 * fetched once in the constructor, so every row of one adapter uses the same symbol.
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
import com.evleren.jiwstore.models.ProductModel;
import com.evleren.jiwstore.models.UserModel;

import java.util.List;

public class OrderItemsAdapter extends RecyclerView.Adapter<OrderItemsAdapter.ProductView> {

    private final Context context;
    private final List<ProductModel> products;
    private final UserModel user;

    public OrderItemsAdapter(List<ProductModel> products, Context context) {
        this.products = products;
        this.context = context;
        user = UserModel.getInstance(context);
    }

    @NonNull
    @Override
    public ProductView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with the adapter's context and passes false because RecyclerView
        // attaches the row to the parent itself.
        return new ProductView(LayoutInflater.from(context).inflate(R.layout.view_order_product_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductView holder, int position) {
        holder.setup(products.get(position));
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    class ProductView extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView price;

        public ProductView(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            price = itemView.findViewById(R.id.price);
        }

        public void setup(ProductModel productModel) {
            title.setText(productModel.getTitle());
            // If getFormatPrice returns P and the count is 3, the row reads "P x 3"; no line total
            // is computed here.
            price.setText(productModel.getFormatPrice(user.getSYMBOL()) + " x " + productModel.getCount());
        }
    }
}
