/*
 * Runs a product search for a text key and shows the matching products in a two-column grid. The
 * first key comes from the launching intent's "search" extra and is searched at once; later keys
 * come from the on-screen search box. Each search posts the key to the server and shows a spinner
 * until a reply arrives. It then builds a fresh adapter from the reply's "products" array, which
 * replaces any earlier results.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.ProductsAdapter;
import com.evleren.jiwstore.models.ProductModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySearch extends AppCompatActivity
{
    private final Context context = this;

    private String searchKey;
    private RecyclerView rcy;
    private ProductsAdapter adapter;
    private TextView title;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);

        setContentView(R.layout.activity_search);

        progress = findViewById(R.id.spin_kit);

        rcy = findViewById(R.id.rcy);
        rcy.setHasFixedSize(true);
        rcy.setLayoutManager(new GridLayoutManager(context, 2));

        title = findViewById(R.id.title);
        // Kept as a field because requestSearch reads it; the editor listener overwrites it before
        // each new search.
        searchKey = getIntent().getStringExtra("search");

        findViewById(R.id.back).setOnClickListener(v -> finish());

        EditText search = findViewById(R.id.search);
        search.setText(searchKey);

        search.setOnEditorActionListener((v, actionId, event) ->
        {
            String key = search.getText().toString();
            // An empty box is ignored and the listener returns false, so the editor keeps its
            // default action and the previous key and results stay on screen.
            if (!key.isEmpty())
            {
                searchKey = key;
                requestSearch();
                return true;
            }

            return false;
        });

        requestSearch();
    }

    private void requestSearch()
    {
        // The title always shows the key being searched. It is set before the request, so it
        // updates even if the request fails.
        title.setText(searchKey);

        HashMap<String, String> params = new HashMap<>();
        params.put("search_key", searchKey);

        progress.setVisibility(View.VISIBLE);

        NetworkManager.request_post(
                context,
                "https://shop.example/cloner-api/search",
                params,
                null, true,
                new NetworkManager.OnRequestNetworkListener()
                {
                    @Override
                    public void onSuccessResponse(JSONObject response, HashMap<String, String> headers)
                    {
                        progress.setVisibility(View.GONE);
                        try
                        {
                            JSONArray products = response.getJSONArray("products");

                            List<ProductModel> items = new ArrayList<>();
                            // One ProductModel is made per array element, in order; a reply with 5
                            // products fills 3 grid rows (2, 2, 1). An empty array gives an empty
                            // grid, not an error.
                            for (int i = 0; i < products.length(); i++)
                            {
                                items.add(new ProductModel(products.getJSONObject(i)));
                            }

                            adapter = new ProductsAdapter(items, context);
                            rcy.setAdapter(adapter);
                        } catch (Exception ex)
                        {
                            // A missing or malformed "products" array goes through the same path
                            // as a network failure, so the user sees the connection message.
                            onFailed(ex.getMessage());
                        }
                    }

                    @Override public void onFailed(String error)
                    {
                        progress.setVisibility(View.GONE);
                        Tools.errorMessage(context, getString(R.string.check_internet_connection));
                    }
                });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Null until the first successful search; after that, the shown items are rebound each
        // time the screen comes back to the foreground.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
