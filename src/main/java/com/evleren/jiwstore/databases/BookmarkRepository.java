/*
 * Opens or creates the local Bookmarks.db database, separate from the basket's, with one table of
 * bookmarked products holding price, an EXISTS_INVENTORY column, texts and a thumbnail.
 */
package com.evleren.jiwstore.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Bookmarked products; BookmarkModel names their table Basket.
 */
public class BookmarkRepository extends SQLiteOpenHelper {

    public BookmarkRepository(Context context) {
        super(context, "Bookmarks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table name has to match the one BookmarkModel queries.
        db.execSQL("CREATE TABLE Basket (ID INTEGER PRIMARY KEY AUTOINCREMENT, PRODUCT_ID INTEGER, COUNT INTEGER, PRICE INTEGER, EXISTS_INVENTORY INTEGER, TITLE TEXT, DESCRIPTION TEXT, SHORT_DESCRIPTION TEXT, THUMBNAIL TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
