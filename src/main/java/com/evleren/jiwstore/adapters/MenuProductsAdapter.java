/*
 * Shows a vertical list of categories, each row holding the category name above its own
 * horizontally scrolling strip of products. The row holder gives its inner list a horizontal
 * LinearLayoutManager once, when it is created. Every bind builds a fresh ProductsAdapter over
 * that category's products, sizes its cards and hands on the basket listener. The listener is read
 * at bind time, so setBasketUpdatedListener must be called before rows are bound for the strips to
 * receive it.
 */
package com.evleren.jiwstore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.CategoryModel;

import java.util.List;

public class MenuProductsAdapter extends RecyclerView.Adapter<MenuProductsAdapter.SingleCategoryView> {

    private final List<CategoryModel> categoryModels;
    private final Context context;
    private ProductsAdapter.OnBasketUpdatedListener basketUpdatedListener;

    public MenuProductsAdapter(List<CategoryModel> categoryModels, Context context) {
        this.categoryModels = categoryModels;
        this.context = context;
    }

    @NonNull
    @Override
    public SingleCategoryView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SingleCategoryView(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_products_items_item, parent, false));
    }

    public void setBasketUpdatedListener(ProductsAdapter.OnBasketUpdatedListener basketUpdatedListener) {
        this.basketUpdatedListener = basketUpdatedListener;
    }

    @Override
    public void onBindViewHolder(@NonNull SingleCategoryView holder, int position) {
        holder.setup(categoryModels.get(position));
    }

    @Override
    public int getItemCount() {
        return categoryModels.size();
    }

    class SingleCategoryView extends RecyclerView.ViewHolder {
        private final TextView title;
        private final RecyclerView rcy;

        public SingleCategoryView(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            rcy = itemView.findViewById(R.id.rcy);
            // The strip's size is treated as independent of its contents, so changes inside it do
            // not force the row to be measured again.
            rcy.setHasFixedSize(true);
            rcy.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        }

        public void setup(CategoryModel categoryModel) {
            title.setText(categoryModel.getName());
            // A new adapter is built on every bind, so a recycled row drops the previous
            // category's strip. This list constructor sets no paging listener, so the strip never
            // asks for more pages.
            ProductsAdapter productsAdapter = new ProductsAdapter(categoryModel.getProducts(), context);
            // The same dimension is used for width and height, so each card is square; when that
            // value is positive, ProductsAdapter replaces the card panel's layout size with it.
            productsAdapter.setWidth(context.getResources().getDimensionPixelSize(R.dimen._width), context.getResources().getDimensionPixelSize(R.dimen._width));
            productsAdapter.setBasketUpdatedListener(basketUpdatedListener);
            rcy.setAdapter(productsAdapter);
        }
    }
}
