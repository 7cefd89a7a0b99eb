/*
 * Opens or creates the local Basket.db database, whose single Basket table holds one row per
 * basket line with the product, its selected variant, quantity, prices, inventory and display
 * text.
 */
package com.evleren.jiwstore.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The basket's rows, one per product and selected variant, as BasketModel reads and writes them.
 */
public class BasketRepository extends SQLiteOpenHelper {

    public BasketRepository(Context context) {
        super(context, "Basket.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Basket (ID INTEGER PRIMARY KEY AUTOINCREMENT, PRODUCT_ID INTEGER, SELECTED_ID INTEGER, COUNT INTEGER, PRICE INTEGER, SALE_PRICE INTEGER, REGULAR_PRICE INTEGER, INVENTORY INTEGER, PRODUCT_IMAGE TEXT, TITLE TEXT, DESCRIPTION TEXT, SHORT_DESCRIPTION TEXT, COLOR TEXT)");
    }

    /**
     * With the version fixed at 1, an existing database is never passed through here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
