/*
 * Shows brand images; each row is a single image, and tapping it opens ActivityCategory for that
 * brand's CategoryModel. Images load through Picasso with the launcher icon as placeholder and
 * error image.
 */
package com.evleren.jiwstore.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.activities.ActivityCategory;
import com.evleren.jiwstore.models.CategoryModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BrandsAdapter extends RecyclerView.Adapter<BrandsAdapter.BrandView> {
    private final Context context;
    private final List<CategoryModel> categories;

    public BrandsAdapter(Context context, List<CategoryModel> categories) {
        this.context = context;
        this.categories = categories;
    }

    @NonNull
    @Override
    public BrandsAdapter.BrandView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BrandsAdapter.BrandView(LayoutInflater.from(context).inflate(R.layout.view_image_brand, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BrandsAdapter.BrandView holder, int position) {
        holder.setup(categories.get(position));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    class BrandView extends RecyclerView.ViewHolder {
        private final ImageView icon;

        public BrandView(@NonNull View itemView) {
            super(itemView);
            // The item view itself is cast, so the root of view_image_brand must be an ImageView
            // or creating a holder throws ClassCastException.
            icon = (ImageView) itemView;
        }

        void setup(CategoryModel category) {
            try {
                // Exceptions from starting the load are ignored, and the click listener is still
                // set.
                Picasso.get().load(category.getImage_url()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(icon);
            } catch (Exception ignored) {
            }
            // Each bind sets a new listener holding the bound category, so a recycled view opens
            // the brand it now shows; the category travels as the extra named category.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ActivityCategory.class);
                    intent.putExtra("category", category);
                    context.startActivity(intent);
                }
            });
        }
    }
}
