/*
 * Shows one category passed in the intent: a list of its child categories fetched from the server,
 * each row built by MenuProductsAdapter, and a two-column grid of its own products. The grid is
 * paged: ProductsAdapter holds requestProducts as its page loader along with the page size, and
 * each call passes the term id, page number, page size, the adapter and the progress view to
 * HomeFragment.request_new_products. Both requests start in onCreate, page 1 first, and run
 * independently of each other.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.MenuProductsAdapter;
import com.evleren.jiwstore.adapters.ProductsAdapter;
import com.evleren.jiwstore.fragments.HomeFragment;
import com.evleren.jiwstore.models.CategoryModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One category from the "category" extra: its child categories, each with its products, and its
 * own products in a grid that loads page after page.
 */
public class ActivityCategory extends AppCompatActivity {

    private final Context context = this;
    /**
     * Products asked for per page; the same constant goes to the adapter through setCount and into
     * every request, so the two always agree.
     */
    private static final int PAGE_SIZE = 4;
    private CategoryModel category;
    private ProductsAdapter adapter;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_category);

        // Precondition: the activity must be started with a CategoryModel under "category", since
        // getName is called on it directly below.
        category = (CategoryModel) getIntent().getSerializableExtra("category");
        ((TextView) findViewById(R.id.title)).setText(category.getName());
        findViewById(R.id.back).setOnClickListener(v -> finish());
        progress = findViewById(R.id.spin_kit);

        RecyclerView rcy = findViewById(R.id.products);
        rcy.setLayoutManager(new GridLayoutManager(context, 2));
        // The adapter gets requestProducts as its page loader, so later pages go through the same
        // method as page 1.
        adapter = new ProductsAdapter(this::requestProducts, context);
        adapter.setCount(PAGE_SIZE);
        rcy.setAdapter(adapter);

        requestCategories();
        // Pages are numbered from 1, not 0.
        requestProducts(1);
    }

    private void requestProducts(int page) {
        HomeFragment.request_new_products(context, String.valueOf(category.getTerm_id()), page, PAGE_SIZE, adapter, progress);
    }

    private void requestCategories() {
        HashMap<String, String> params = new HashMap<>();
        params.put("term_id", String.valueOf(category.getTerm_id()));
        // Posts only the term id; the reply's "categories" array holds the child categories.
        NetworkManager.request_post(context, "https://shop.example/cloner-api/category", params, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                try {
                    JSONArray array = response.getJSONArray("categories");
                    List<CategoryModel> categories = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                        categories.add(new CategoryModel(array.getJSONObject(i)));
                    // Layout manager and adapter are set only once the data has arrived, so the
                    // list stays empty until then or after a failure.
                    RecyclerView categories_rcy = findViewById(R.id.categories_rcy);
                    categories_rcy.setLayoutManager(new LinearLayoutManager(context));
                    categories_rcy.setAdapter(new MenuProductsAdapter(categories, context));
                } catch (Exception e) {
                    // A missing key or a malformed entry is treated like a network failure and
                    // shows the same connection message.
                    onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                Tools.errorMessage(context, getString(R.string.check_internet_connection));
            }
        });
    }
}
