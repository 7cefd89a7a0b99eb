/*
 * Saves bookmarked products and lists them again as ProductModel objects. getInstance hands out
 * one cached instance per application context and builds a new one when that context differs.
 * toggleBookmark asks hasBookmark first, then either deletes every row for the product id or
 * inserts a new one, and getBookmarks rebuilds products from the stored columns.
 */
package com.evleren.jiwstore.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleren.jiwstore.databases.BookmarkRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores bookmarks in a table named Basket inside BookmarkRepository; one instance serves the
 * application, and its readable and writable handles stay open for its life.
 */
public class BookmarkModel {
    private static BookmarkModel instance;
    private final BookmarkRepository repo;
    private final SQLiteDatabase rdb, wdb;
    private final Context context;


    public static BookmarkModel getInstance(Context context) {
        // The comparison is by identity against the application context, so passing an activity
        // still reuses the cached instance.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new BookmarkModel(context.getApplicationContext());
        return instance;
    }

    private BookmarkModel(Context context) {
        this.context = context;
        repo = new BookmarkRepository(context);
        rdb = repo.getReadableDatabase();
        wdb = repo.getWritableDatabase();
    }

    public boolean hasBookmark(int id) {
        boolean have = false;

        // Matches on product id alone, so every variant of a product shares one bookmark state.
        Cursor c = rdb.rawQuery("SELECT * FROM Basket WHERE PRODUCT_ID = " + id, null);
        if (c.moveToFirst()) {
            have = true;
        }

        c.close();
        return have;
    }

    /**
     * Returns 0 after removing the bookmark and 1 after adding it; the selection has no
     * placeholders, so the argument array is empty.
     */
    public int toggleBookmark(ProductModel productModel) {
        if (hasBookmark(productModel.getId())) {
            wdb.delete("Basket", "PRODUCT_ID = " + productModel.getId(), new String[]{});
            return 0;
        } else {
            ContentValues values = new ContentValues();
            values.put("PRODUCT_ID", productModel.getId());
            values.put("COUNT", productModel.getCount());
            values.put("TITLE", productModel.getTitle());
            values.put("DESCRIPTION", productModel.getDescription());
            values.put("SHORT_DESCRIPTION", productModel.getShort_description());
            values.put("THUMBNAIL", productModel.getThumbnail());
            // Booleans are stored as 1 or 0 and are read back as true only for 1.
            values.put("EXISTS_INVENTORY", productModel.isExists() ? 1 : 0);
            values.put("PRICE", productModel.getPrice());

            wdb.insert("Basket", null, values);

            return 1;
        }
    }

    public List<ProductModel> getBookmarks() {
        Cursor c = rdb.rawQuery("SELECT * FROM Basket", null);

        List<ProductModel> data = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                ProductModel productModel = new ProductModel();

                productModel.setId(c.getInt(c.getColumnIndex("PRODUCT_ID")));
                productModel.setCount(c.getInt(c.getColumnIndex("COUNT")));
                productModel.setTitle(c.getString(c.getColumnIndex("TITLE")));
                productModel.setDescription(c.getString(c.getColumnIndex("DESCRIPTION")));
                productModel.setShort_description(c.getString(c.getColumnIndex("SHORT_DESCRIPTION")));
                productModel.setThumbnail(c.getString(c.getColumnIndex("THUMBNAIL")));
                // The gallery starts empty, so getGallery() will hold only the thumbnail; apply()
                // changes nothing here because no children are loaded.
                productModel.setGallery(new ArrayList<>());
                productModel.setExists(c.getInt(c.getColumnIndex("EXISTS_INVENTORY")) == 1);
                productModel.setPrice(c.getInt(c.getColumnIndex("PRICE")));

                productModel.apply();

                data.add(productModel);
            } while (c.moveToNext());
        }

        c.close();
        return data;
    }
}
