/*
 * Keeps the shopping basket in the Basket table of BasketRepository, with one row per product id
 * and selected variant id, and derives totals and an order request from it. Writes go through
 * addToBasket or updateBasket, which use haveInBasket to choose between updating a row's count and
 * inventory or inserting a full row. Reads go through getBasket, which rebuilds ProductModel
 * objects that getTotal, getHashMap, get_size and clear all build on. The order note is kept only
 * in the instance, not in the table.
 */
package com.evleren.jiwstore.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleren.jiwstore.databases.BasketRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BasketModel implements Serializable {
    private final BasketRepository repo;
    private final Context context;
    /**
     * Held only in memory. getInstance builds a new object on each call, so a note set on one
     * instance is not seen by another, and getHashMap sends null when none was set.
     */
    private String note;

    public static BasketModel getInstance(Context context) {
        return new BasketModel(context);
    }

    private BasketModel(Context context) {
        this.context = context;
        repo = new BasketRepository(context);
    }

    /**
     * Returns the COUNT of the row for this product id and variant id, or 0 when no row matches; a
     * product 12 with variant 40 stored with COUNT 3 gives 3.
     */
    public int getProductBasketCount(ProductModel productModel) {
        BasketRepository basketRepository = new BasketRepository(context);
        SQLiteDatabase db = basketRepository.getReadableDatabase();

        int count = 0;
        Cursor cr = db.rawQuery("SELECT * FROM Basket WHERE PRODUCT_ID = " + productModel.getId() + " AND SELECTED_ID = " + productModel.getSelectedProduct(), null);

        if (cr.moveToFirst()) {
            count = cr.getInt(cr.getColumnIndex("COUNT"));
        }
        cr.close();
        db.close();

        return count;
    }

    public void addToBasket(ProductModel productModel) {
        // Only products with stock above zero or flagged as existing are added. The count is set
        // to 1 on the caller's object, so an existing row is reset to 1 rather than raised, and a
        // new row is inserted with 1.
        if (productModel.getProduct_inventory() > 0 || productModel.isExists()) {
            productModel.setCount(1);
            updateBasket(productModel);
        }
    }

    public boolean haveInBasket(ProductModel productModel) {
        BasketRepository basketRepository = new BasketRepository(context);
        SQLiteDatabase db = basketRepository.getReadableDatabase();
        boolean status;

        Cursor cr = db.rawQuery("SELECT * FROM Basket WHERE PRODUCT_ID = " + productModel.getId() + " AND SELECTED_ID = " + productModel.getSelectedProduct(), null);
        if (cr.moveToFirst()) {
            status = true;
        } else {
            status = false;
        }
        cr.close();
        db.close();
        return status;
    }

    public void updateBasket(ProductModel productModel) {
        // A count of zero or below is raised to 1 on the caller's object, so -2 is written as 1.
        if (productModel.getCount() <= 0) {
            productModel.setCount(1);
        }

        BasketRepository basketRepoDB = new BasketRepository(context);
        SQLiteDatabase db = basketRepoDB.getWritableDatabase();

        // The update matches on product and variant, as haveInBasket does, so the row it found
        // is the one updated whatever its color.
        if (haveInBasket(productModel)) {
            ContentValues cv = new ContentValues();
            cv.put("COUNT", productModel.getCount());
            cv.put("INVENTORY", productModel.getProduct_inventory());
            db.update("Basket", cv, "PRODUCT_ID = " + productModel.getId() + " AND SELECTED_ID = " + productModel.getSelectedProduct(), null);
        } else {
            ContentValues cv = new ContentValues();
            // A new row starts at COUNT 1 whatever getCount() returns; later counts arrive through
            // the update branch.
            cv.put("COUNT", 1);
            cv.put("PRICE", productModel.getPrice());
            cv.put("PRODUCT_ID", productModel.getId());
            cv.put("PRODUCT_IMAGE", productModel.getThumbnail());
            // TITLE and DESCRIPTION take the getters' output, so the stored title carries the
            // color suffix when a color is set, and the description already has its font-family
            // text replaced.
            cv.put("TITLE", productModel.getTitle());
            cv.put("INVENTORY", productModel.getProduct_inventory());
            cv.put("SALE_PRICE", productModel.getSalePrice());
            cv.put("REGULAR_PRICE", productModel.getRegularPrice());
            cv.put("DESCRIPTION", productModel.getDescription());
            cv.put("COLOR", productModel.getColor());
            cv.put("SHORT_DESCRIPTION", productModel.getShort_description());
            // SELECTED_ID together with PRODUCT_ID is the key every lookup here matches on; 0
            // means no variant was chosen.
            cv.put("SELECTED_ID", productModel.getSelectedProduct());

            db.insert("Basket", null, cv);
        }
        db.close();
    }

    public void removeAtBasket(ProductModel productModel) {
        SQLiteDatabase db = repo.getWritableDatabase();
        // Unlike the update, the delete also requires the stored COLOR to equal getColor(), which
        // is passed as a bound argument; a row whose color differs from the model's stays in
        // place.
        db.delete("Basket", "PRODUCT_ID = " + productModel.getId() + " AND COLOR = ? AND SELECTED_ID = " + productModel.getSelectedProduct(), new String[]{String.valueOf(productModel.getColor())});
    }

    public List<ProductModel> getBasket() {
        SQLiteDatabase db = repo.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM Basket", null);

        List<ProductModel> data = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                // Each row becomes a fresh ProductModel whose children list is empty, so apply()
                // finds no variant and leaves the loaded values as they are.
                ProductModel productModel = new ProductModel();
                productModel.setId(c.getInt(c.getColumnIndex("PRODUCT_ID")));
                productModel.setThumbnail(c.getString(c.getColumnIndex("PRODUCT_IMAGE")));
                productModel.setTitle(c.getString(c.getColumnIndex("TITLE")));
                productModel.setPrice(c.getInt(c.getColumnIndex("PRICE")));
                productModel.setCount(c.getInt(c.getColumnIndex("COUNT")));
                productModel.setProduct_inventory(c.getInt(c.getColumnIndex("INVENTORY")));
                productModel.setSalePrice(c.getInt(c.getColumnIndex("SALE_PRICE")));
                productModel.setRegularPrice(c.getInt(c.getColumnIndex("REGULAR_PRICE")));
                productModel.setDescription(c.getString(c.getColumnIndex("DESCRIPTION")));
                productModel.setShort_description(c.getString(c.getColumnIndex("SHORT_DESCRIPTION")));
                productModel.setColor(c.getString(c.getColumnIndex("COLOR")));
                productModel.setSelectedProduct(c.getInt(c.getColumnIndex("SELECTED_ID")));

                productModel.apply();

                data.add(productModel);

            } while (c.moveToNext());
        }

        c.close();
        db.close();

        return data;
    }

    public int get_size() {
        return getBasket().size();
    }

    public void updateBasket(List<ProductModel> productModels) {
        for (ProductModel productModel : productModels) {
            updateBasket(productModel);
        }
    }

    public HashMap<String, String> getHashMap() {
        HashMap<String, String> data = new HashMap<>();

        UserModel user = UserModel.getInstance(context);

        data.put("user_id", String.valueOf(user.getID()));
        data.put("customer_note", getNote());

        List<ProductModel> productModels = getBasket();
        for (int i = 0; i < productModels.size(); i++) {
            ProductModel productModel = productModels.get(i);

            // The product sent is the variant id when one is chosen, else the product id: a row
            // with PRODUCT_ID 12, SELECTED_ID 40 and COUNT 2 gives products[0]=40 and counts[0]=2.
            data.put("products[" + i + "]", String.valueOf((productModel.getSelectedProduct() > 0) ? productModel.getSelectedProduct() : productModel.getId()));
            data.put("counts[" + i + "]", String.valueOf(productModel.getCount()));
            // An empty color is sent as a fixed placeholder string instead of an empty value.
            data.put("colors[" + i + "]", productModel.getColor().isEmpty() ? "7CLONER" : productModel.getColor());
        }

        return data;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getTotal() {
        int sum = 0;
        List<ProductModel> productModels = getBasket();
        for (ProductModel productModel : productModels) {
            // Uses the PRICE stored at insert time, which the update branch does not refresh; rows
            // priced 1500 with COUNT 3 and 2000 with COUNT 1 total 6500.
            sum += (productModel.getPrice() * productModel.getCount());
        }
        return sum;
    }

    public void clear() {
        // Deletes row by row through removeAtBasket, so each row is matched on its own stored
        // product, variant and color values.
        List<ProductModel> productModels = getBasket();
        for (ProductModel productModel : productModels) {
            removeAtBasket(productModel);
        }
    }
}
