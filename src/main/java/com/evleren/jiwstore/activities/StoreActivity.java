/*
 * Shows the store home screen: a list of menu sections fetched from the server, a shimmer
 * placeholder while loading, and pull-to-refresh to load again. onCreate binds the views in
 * readTools and then calls requestMainMenus, and the refresh gesture calls requestMainMenus too. A
 * successful reply saves purchase limits to shared preferences. It then hands the menu array to a
 * background thread, which builds one products or categories section per item and posts each
 * section to the UI thread. Each load raises menuLoads, and a section is added only while its load
 * is still the latest, so a refresh does not mix sections from two replies.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.MenuCategoriesAdapter;
import com.evleren.jiwstore.adapters.ProductsAdapter;
import com.evleren.jiwstore.fragments.HomeFragment;
import com.evleren.jiwstore.models.CategoryModel;
import com.evleren.jiwstore.models.ProductModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreActivity extends AppCompatActivity {
    private final Context context = this;
    private View home_content;
    private ShimmerFrameLayout shimmer;
    private LinearLayout menuLayout;
    private SwipeRefreshLayout refresh;
    /**
     * Counts menu loads; a worker still posting sections of an earlier load leaves them out.
     */
    private int menuLoads = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it sets is in place before the layout is
        // inflated.
        Tools.setLanguage(context);
        setContentView(R.layout.activity_store);
        // Must come before requestMainMenus, which reads home_content, shimmer, menuLayout and
        // refresh; those fields would still be null otherwise.
        readTools();
        requestMainMenus();

        findViewById(R.id.back).setOnClickListener(view -> finish());
    }

    private void readTools() {
        home_content = findViewById(R.id.home_content);
        shimmer = findViewById(R.id.shimmer);
        menuLayout = findViewById(R.id.__menu);
        refresh = findViewById(R.id.refresh);
        findViewById(R.id.search).setOnClickListener(view -> startActivity(new Intent(StoreActivity.this, ActivitySearch.class)));
        // A pull runs the same load as onCreate; the spinner is cleared in the reply's finally
        // block or in onFailed.
        refresh.setOnRefreshListener(this::requestMainMenus);
    }

    private void requestMainMenus() {
        // Hides the old sections behind the shimmer until a reply arrives; on success home_content
        // is shown again at once, while the sections are still being added by the worker.
        home_content.setVisibility(View.GONE);
        shimmer.setVisibility(View.VISIBLE);
        shimmer.showShimmer(true);
        NetworkManager.request_post(context, "https://store-api.example/cloner-api/main-menu", null, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject, HashMap<String, String> headers) {
                try {
                    // A result of 2 is the only value treated as success; any other value hides
                    // the shimmer and shows the server's message, and home_content stays hidden.
                    if (jsonObject.getInt("result") == 2) {
                        home_content.setVisibility(View.VISIBLE);
                        LayoutInflater inflater = LayoutInflater.from(context);
                        try {
                            // The three limits share one editor, and apply runs only after all
                            // three reads succeed. For example, a reply without max_limit throws
                            // before apply, so have_limit and min_limit keep their previous saved
                            // values as well.
                            SharedPreferences.Editor edit = getSharedPreferences("CLONER", MODE_PRIVATE).edit();
                            edit.putBoolean("have_limit", jsonObject.getBoolean("have_limit"));
                            edit.putInt("min_limit", jsonObject.getInt("min_limit"));
                            edit.putInt("max_limit", jsonObject.getInt("max_limit"));
                            edit.apply();
                        } catch (Exception ignored) {
                        }
                        // Old sections are cleared before the counter moves, and the new value is
                        // captured in load so each posted addView can tell whether a newer load
                        // has started since.
                        menuLayout.removeAllViews();
                        final int load = ++menuLoads;
                        // Sections are built on a separate thread; every change to menuLayout and
                        // the shimmer goes through runOnUiThread.
                        new Thread(() -> {
                            try {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                                );
                                // These margins, 15 pixels above and below, are only given to
                                // category lists; product sections keep the layout params from
                                // their inflated layout.
                                params.setMargins(0, 15, 0, 15);
                                // A failing menu item stops building the remaining items
                                try {
                                    JSONArray menu = jsonObject.getJSONArray("menu");
                                    for (int i = 0; i < menu.length(); i++) {
                                        JSONObject item = menu.getJSONObject(i);
                                        // Items whose type is neither products nor categories are
                                        // skipped and produce no section.
                                        if (item.getString("type").equals("products")) {
                                            // With attachToRoot false the view gets layout params
                                            // built for menuLayout, but it is only added later on
                                            // the UI thread, and only if its load is still
                                            // current.
                                            View view = inflater.inflate(R.layout.view_products_items_item, menuLayout, false);
                                            ((TextView) view.findViewById(R.id.title)).setText(item.getString("title"));
                                            if (item.getString("title").isEmpty())
                                                view.findViewById(R.id.title).setVisibility(View.GONE);
                                            JSONArray array = item.getJSONArray("products");
                                            List<ProductModel> products = new ArrayList<>();
                                            for (int j = 0; j < array.length(); j++) {
                                                products.add(new ProductModel(array.getJSONObject(j)));
                                            }
                                            // Further pages for this section are fetched through
                                            // HomeFragment.request_new_products with the taxonomy,
                                            // page, limit, adapter and loading view it receives,
                                            // so paging here goes through the same request as the
                                            // home screen.
                                            ProductsAdapter productsAdapter = new ProductsAdapter((taxonomy, page, limit, product_adapter, loading_view) -> {
                                                HomeFragment.request_new_products(context, taxonomy, page, limit, product_adapter, loading_view);
                                            }, context);
                                            productsAdapter.setBasketUpdatedListener(null);
                                            productsAdapter.addNewProducts(products);
                                            // The item's limit sets the adapter count, and only
                                            // the exact string 1 in use_thumbnail turns thumbnail
                                            // mode on.
                                            productsAdapter.setCount(item.getInt("limit"));
                                            productsAdapter.setUseOnlyThumbnail(item.getString("use_thumbnail").equals("1"));
                                            productsAdapter.setTaxonomy(item.getString("taxonomy"));
                                            productsAdapter.setInLoadNewProducts(false);
                                            productsAdapter.setView(view.findViewById(R.id.spin_kit_pp));
                                            RecyclerView rcy = view.findViewById(R.id.rcy);
                                            rcy.setHasFixedSize(true);
                                            // Any align_type other than linear gives a grid with
                                            // grid_line_length spans, and any orientation other
                                            // than vertical gives a horizontal list.
                                            if (item.getString("align_type").equals("linear")) {
                                                String orientation = item.getString("orientation");
                                                rcy.setLayoutManager(new LinearLayoutManager(context, (orientation.equals("vertical")) ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL, false));
                                                // Vertical items fill the width, while horizontal
                                                // items get fixed dimension sizes.
                                                if (orientation.equals("vertical"))
                                                    productsAdapter.setWidth(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                else
                                                    productsAdapter.setWidth(getResources().getDimensionPixelSize(R.dimen._width), getResources().getDimensionPixelSize(R.dimen.item_height));
                                            } else
                                                rcy.setLayoutManager(new GridLayoutManager(context, item.getInt("grid_line_length")));
                                            rcy.setAdapter(productsAdapter);
                                            runOnUiThread(() -> {
                                                // The comparison runs when the action executes on
                                                // the UI thread; a refresh started after this worker
                                                // began has already raised menuLoads, so this view
                                                // is dropped.
                                                if (load == menuLoads) menuLayout.addView(view);
                                            });
                                        } else if (item.getString("type").equals("categories")) {
                                            RecyclerView rcy = new RecyclerView(context);
                                            rcy.setHasFixedSize(true);
                                            // Unlike product sections, only grid selects a grid
                                            // here, and every other align_type falls back to a
                                            // linear list.
                                            if (item.getString("align_type").equals("grid"))
                                                rcy.setLayoutManager(new GridLayoutManager(context, item.getInt("grid_line_length")));
                                            else {
                                                String orientation = item.getString("orientation");
                                                rcy.setLayoutManager(new LinearLayoutManager(context, (orientation.equals("vertical")) ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL, false));
                                            }
                                            // The three arrays are read in parallel by index, and
                                            // the count comes from taxonomies. If urls or
                                            // taxonomies_title is shorter, getString throws and
                                            // the catch below ends the whole menu build; for
                                            // example, 3 terms with 2 urls stop at the third
                                            // category.
                                            JSONArray terms = item.getJSONArray("taxonomies");
                                            JSONArray taxonomies_title = item.getJSONArray("taxonomies_title");
                                            JSONArray urls = item.getJSONArray("urls");
                                            List<CategoryModel> categories = new ArrayList<>();
                                            for (int j = 0; j < terms.length(); j++) {
                                                // Only the image, term id and name come from the
                                                // reply; count, description, taxonomy and slug get
                                                // fixed zero or empty values.
                                                CategoryModel category = new CategoryModel();
                                                category.setCount(0);
                                                category.setImage_url(urls.getString(j));
                                                category.setTerm_id(terms.getInt(j));
                                                category.setDescription("");
                                                category.setTaxonomy("");
                                                category.setSlug("");
                                                category.setName(taxonomies_title.getString(j));
                                                categories.add(category);
                                            }
                                            // show_type decides in MenuCategoriesAdapter whether
                                            // each tile's name is shown.
                                            rcy.setAdapter(new MenuCategoriesAdapter(categories, context, item.getString("show_type")));
                                            rcy.setLayoutParams(params);
                                            runOnUiThread(() -> {
                                                if (load == menuLoads) menuLayout.addView(rcy);
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                                // The shimmer is hidden even when the menu or an item failed,
                                // leaving whatever sections were built so far visible.
                                runOnUiThread(() -> {
                                    shimmer.hideShimmer();
                                    shimmer.setVisibility(View.GONE);
                                });
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }).start();
                    } else {
                        shimmer.hideShimmer();
                        shimmer.setVisibility(View.GONE);
                        Tools.errorMessage(context, jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    // Any read error in the reply, such as a missing result or message, is routed
                    // to onFailed and so is shown as a connection error.
                    onFailed(e.getMessage());
                } finally {
                    // Runs as soon as the worker has been started, so the refresh spinner stops
                    // before all the sections have been added.
                    refresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailed(String message) {
                try {
                    // Network failures and unreadable replies show the same connection message;
                    // home_content is hidden, so earlier sections left in menuLayout are not
                    // visible.
                    Tools.errorMessage(context, getString(R.string.check_internet_connection));
                    refresh.setRefreshing(false);
                    shimmer.hideShimmer();
                    shimmer.setVisibility(View.GONE);
                    home_content.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        });
    }
}
