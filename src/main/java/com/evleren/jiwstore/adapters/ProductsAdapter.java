/*
 * Shows product cards with a thumbnail, a title and a bookmark toggle, and can page in more
 * products as the list scrolls. The constructor picks the mode: a simple paging listener, a main
 * listener that also receives the taxonomy, count, adapter and progress view, or a fixed list with
 * no paging. A bind within three items of the end of a list whose size is a multiple of count
 * raises inLoadNewProducts and asks for the current page. addNewProducts appends the results and
 * advances the page. Card size, thumbnail-only mode and the listeners are read when holders are
 * created or bound, so set them before the adapter is attached.
 */
package com.evleren.jiwstore.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.activities.ActivityVisitProduct;
import com.evleren.jiwstore.models.BookmarkModel;
import com.evleren.jiwstore.models.ProductModel;
import com.evleren.jiwstore.models.UserModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductView> {
    private final List<ProductModel> products;
    private final Context context;
    private final UserModel user;
    /**
     * Zero keeps the card size from the layout; only a positive width, together with the height,
     * replaces it in the holder constructor.
     */
    private int width = 0;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private OnRequestNewProductListener listener;
    private OnRequestMainNewProductListener mainNewProductListener;
    private OnBasketUpdatedListener basketUpdatedListener;
    /**
     * The page number sent with the next request; it starts at 1 and grows by one on each
     * addNewProducts call.
     */
    private int page = 1;
    /**
     * The page size used in the end-of-list test. It must not be zero, since it is used as a
     * modulus. A list whose size is not a multiple of it is taken as complete, so a short page
     * such as 25 of 40 stops further requests.
     */
    private int count = 40;
    private String taxonomy = "";
    private View progress;
    /**
     * Guards both listeners so only one load is in flight; callers must clear it when a load
     * ends.
     */
    private boolean inLoadNewProducts = false;


    /**
     * When true, holders created afterwards hide the title and show only the image.
     */
    private boolean useOnlyThumbnail = false;

    public ProductsAdapter(OnRequestMainNewProductListener mainNewProductListener, Context context) {
        products = new ArrayList<>();
        this.context = context;
        this.mainNewProductListener = mainNewProductListener;
        user = UserModel.getInstance(context);
    }

    public ProductsAdapter(OnRequestNewProductListener listener, Context context) {
        products = new ArrayList<>();
        this.context = context;
        this.listener = listener;
        user = UserModel.getInstance(context);
    }

    public ProductsAdapter(List<ProductModel> products, Context context) {
        this.products = products;
        this.context = context;
        user = UserModel.getInstance(context);
    }

    public void setUseOnlyThumbnail(boolean useOnlyThumbnail) {
        this.useOnlyThumbnail = useOnlyThumbnail;
    }

    public void setWidth(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBasketUpdatedListener(OnBasketUpdatedListener basketUpdatedListener) {
        this.basketUpdatedListener = basketUpdatedListener;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTaxonomy(String taxonomy) {
        this.taxonomy = taxonomy;
    }

    public void setInLoadNewProducts(boolean loadNewProducts) {
        this.inLoadNewProducts = loadNewProducts;
    }

    @NonNull
    @Override
    public ProductView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProductView(LayoutInflater.from(context).inflate(R.layout.view_product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductView holder, int position) {
        holder.setup(products.get(position));
        final int total = products.size();
        // With count 40 and 40 products, binding position 37 gives 40 - 37 = 3, so a page is
        // requested. With 55 products, 55 % 40 is 15 and nothing is requested.
        if (!inLoadNewProducts && listener != null && total % this.count == 0 && total - position <= 3) {
            // Guarded like the main listener, so binds near the end ask for a page only once.
            inLoadNewProducts = true;
            listener.requestProducts(page);
        }
        // The first branch raises the flag, so at most one listener is called per bind; each
        // constructor also sets at most one of the two listeners.
        if (!inLoadNewProducts && mainNewProductListener != null && total % count == 0 && total - position <= 3) {
            inLoadNewProducts = true;
            // The listener receives this adapter and the view stored by setView, which is null if
            // setView was never called.
            mainNewProductListener.requestProducts(taxonomy, page, count, this, progress);
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * page advances on every call, even for an empty list. An empty list leaves the size a
     * multiple of count, so the next bind near the end asks for the following page once the flag
     * is cleared.
     */
    public void addNewProducts(List<ProductModel> newList) {
        page += 1;
        final int positionStart = products.size();
        products.addAll(newList);
        // positionStart is taken before addAll, so it points at the first new item: 40 existing
        // plus 40 new notifies positions 40 to 79, and existing rows stay bound.
        notifyItemRangeInserted(positionStart, newList.size());
    }

    public void setView(View progress) {
        this.progress = progress;
    }

    public interface OnRequestNewProductListener {
        void requestProducts(int page);
    }

    public interface OnRequestMainNewProductListener {
        void requestProducts(String taxonomy, int page, int count, ProductsAdapter adapter, View progress);
    }

    public interface OnBasketUpdatedListener {
        void updateBasket();
    }

    class ProductView extends RecyclerView.ViewHolder {
        final View mainView;
        private final ImageView bookmark, icon;
        private final TextView title;
        public ProductView(@NonNull View itemView) {
            super(itemView);
            mainView = itemView;
            // The new size is set on the inner item_pnl, not on the row root.
            if (width > 0) {
                final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
                final FrameLayout item_pnl = itemView.findViewById(R.id.item_pnl);
                item_pnl.setLayoutParams(layoutParams);
            }
            bookmark = itemView.findViewById(R.id.bookmark);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            if (useOnlyThumbnail) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
            }
        }

        public void setup(final ProductModel product) {
            // Any image loading failure is swallowed and the launcher icon is shown.
            try {
                Picasso.get().load(product.getThumbnail()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(icon);
            } catch (Exception ignored) {
                icon.setImageResource(R.mipmap.ic_launcher);
            }
            title.setText(product.getTitle());
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped product is given the whole current list before it is put into the
                    // intent under "product", so ActivityVisitProduct receives both.
                    product.setProducts(products);
                    Intent intent = new Intent(context, ActivityVisitProduct.class);
                    intent.putExtra("product", product);
                    context.startActivity(intent);
                }
            });
            // The bookmark state is read again on every bind, because a recycled holder may still
            // show the previous product's icon.
            checkBookmark(BookmarkModel.getInstance(context).hasBookmark(product.getId()));
            bookmark.setOnClickListener(view -> {
                // A return value of 1 from toggleBookmark is shown as a filled heart; any other
                // value shows the outline.
                final boolean checkItem = BookmarkModel.getInstance(context).toggleBookmark(product) == 1;
                checkBookmark(checkItem);
            });
        }

        void checkBookmark(boolean checkItem) {
            if (checkItem) {
                bookmark.setImageResource(R.drawable.ic_baseline_favorite_24);
            } else {
                bookmark.setImageResource(R.drawable.ic_baseline_favorite_border_24);
            }
        }
    }
}
