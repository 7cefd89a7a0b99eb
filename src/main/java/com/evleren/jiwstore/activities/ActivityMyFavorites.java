/*
 * Shows the locally bookmarked products in a two-column grid, with the loading shimmer hidden
 * since nothing is fetched from the network.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.ProductsAdapter;
import com.evleren.jiwstore.models.BookmarkModel;
import com.evleren.jiwstore.tools.Tools;

/**
 * The bookmarked products, read again each time the screen shows.
 */
public class ActivityMyFavorites extends AppCompatActivity {

    private final Context context = this;
    private RecyclerView rcy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_rcy);
        ((TextView) findViewById(R.id.title)).setText(R.string.my_favorites);
        findViewById(R.id.shimmer).setVisibility(View.GONE);
        rcy = findViewById(R.id.rcy);
        rcy.setLayoutManager(new GridLayoutManager(context, 2));
    }

    /**
     * Has the public (View) signature that an android:onClick attribute in the layout needs.
     */
    public void _finish(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt from the bookmark store on every resume, so a product
        // unbookmarked on another screen is gone on return.
        rcy.setAdapter(new ProductsAdapter(BookmarkModel.getInstance(context).getBookmarks(), context));
    }
}
