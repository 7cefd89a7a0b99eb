/*
 * Shows category tiles, each an image with an optional name; tapping one opens ActivityCategory
 * with that CategoryModel. showType is fixed per adapter and decides for every row whether the
 * name is shown.
 */
package com.evleren.jiwstore.adapters;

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
import com.evleren.jiwstore.activities.ActivityCategory;
import com.evleren.jiwstore.models.CategoryModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MenuCategoriesAdapter extends RecyclerView.Adapter<MenuCategoriesAdapter.MenuCategoryView> {
    private final Context context;
    private final List<CategoryModel> categories;
    /**
     * Only the value text shows names; every other value, including the default picture, shows the
     * image alone.
     */
    private final String showType;

    public MenuCategoriesAdapter(List<CategoryModel> categories, Context context) {
        this.categories = categories;
        this.context = context;
        // The two-argument constructor always uses picture, so adapters built with it never show
        // names.
        this.showType = "picture";
    }

    public MenuCategoriesAdapter(List<CategoryModel> categories, Context context, String showType) {
        this.categories = categories;
        this.context = context;
        this.showType = showType;
    }

    @NonNull
    @Override
    public MenuCategoryView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MenuCategoryView(LayoutInflater.from(context).inflate(R.layout.view_category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MenuCategoryView holder, int position) {
        holder.setup(categories.get(position), showType);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Static, so it holds no adapter reference: showType arrives as a setup argument, and
     * activities are started from the clicked view's context.
     */
    static class MenuCategoryView extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView img;
        private final View rootView;

        public MenuCategoryView(View itemView) {
            super(itemView);
            this.rootView = itemView;
            img = itemView.findViewById(R.id.category_img);
            title = itemView.findViewById(R.id.category_title);
        }

        public void setup(CategoryModel category, String showType) {
            try {
                // Exceptions from starting the load are ignored, so the click listener and title
                // are still set up.
                Picasso.get().load(category.getImage_url()).into(img);
            } catch (Exception ignored) {
            }
            // A new listener is set on each bind with the bound category, so a recycled tile opens
            // the category it now shows.
            rootView.setOnClickListener(view -> {
                Intent intent = new Intent(view.getContext(), ActivityCategory.class);
                intent.putExtra("category", category);
                view.getContext().startActivity(intent);
            });
            // The title is shown or hidden on every bind, so a recycled tile does not keep the
            // previous visibility.
            if (showType.equals("text")) {
                title.setVisibility(View.VISIBLE);
                title.setText(category.getName());
            } else
                title.setVisibility(View.GONE);
        }
    }
}
