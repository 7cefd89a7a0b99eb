/*
 * Keeps the signed-in account in a local SQLite table that holds at most one row.
 * getInstance(Context) loads that row into a new object, the setters and setUserDataByJsonObject
 * change only the object, and APPLY replaces the stored row with it. update fetches the profile
 * through NetworkManager, copies it in, stores it and then runs the caller's callback, while
 * remove clears the table. Every database use opens Users.db, creates the table if needed and
 * closes it again, so no connection stays open between calls.
 */
package com.evleren.jiwstore.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleren.jiwstore.fragments.ProfileFragment;
import com.evleren.jiwstore.tools.NetworkManager;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The signed-in user, kept in one row of the Users table in Users.db; getInstance reads it anew
 * each time and APPLY writes it back.
 */
public class UserModel {
    private final Context context;
    private int ID, INVENTORY;
    private String FIRST_NAME = "", LAST_NAME = "", MOBILE = "", EMAIL = "", SYMBOL = "";

    private UserModel(Context context) {
        this.context = context;
    }

    /**
     * On a fresh install the table is empty and moveToFirst fails. The returned user then keeps ID
     * 0 and empty strings, so user_is_login reports false.
     */
    public static UserModel getInstance(Context context) {
        UserModel user = new UserModel(context);
        SQLiteDatabase db = user.open();
        Cursor c = db.rawQuery("SELECT * FROM Users", null);
        if (c.moveToFirst()) {
            // These column names must match the ones created in open.
            user.ID = c.getInt(c.getColumnIndex("ID"));
            user.FIRST_NAME = c.getString(c.getColumnIndex("FIRST_NAME"));
            user.LAST_NAME = c.getString(c.getColumnIndex("LAST_NAME"));
            user.MOBILE = c.getString(c.getColumnIndex("MOBILE"));
            user.EMAIL = c.getString(c.getColumnIndex("EMAIL"));
            user.SYMBOL = c.getString(c.getColumnIndex("SYMBOL"));
            user.INVENTORY = c.getInt(c.getColumnIndex("INVENTORY"));
        }
        c.close();
        db.close();
        return user;
    }

    /**
     * A user read from the server's JSON, not stored.
     */
    public static UserModel getInstance(Context context, JSONObject user) {
        UserModel model = new UserModel(context);
        model.setUserDataByJsonObject(user);
        return model;
    }

    private SQLiteDatabase open() {
        SQLiteDatabase db = context.openOrCreateDatabase("Users.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Users (ID INTEGER, INVENTORY INTEGER, FIRST_NAME TEXT, LAST_NAME TEXT, MOBILE TEXT, EMAIL TEXT, SYMBOL TEXT)");
        return db;
    }

    /**
     * ID 0 stands for no user, as left by an empty table or by remove.
     */
    public boolean user_is_login() {
        return ID > 0;
    }

    public void setUserDataByJsonObject(JSONObject user) {
        ID = user.optInt("ID");
        FIRST_NAME = user.optString("first_name");
        LAST_NAME = user.optString("last_name");
        MOBILE = user.optString("mobile");
        EMAIL = user.optString("email");
        SYMBOL = user.optString("symbol");
        INVENTORY = user.optInt("inventory");
    }

    public void APPLY() {
        SQLiteDatabase db = open();
        // Deleting every row before the insert keeps the table to one row, which is what
        // getInstance's moveToFirst relies on.
        db.delete("Users", null, null);
        ContentValues cv = new ContentValues();
        cv.put("ID", ID);
        cv.put("FIRST_NAME", FIRST_NAME);
        cv.put("LAST_NAME", LAST_NAME);
        cv.put("MOBILE", MOBILE);
        cv.put("EMAIL", EMAIL);
        cv.put("SYMBOL", SYMBOL);
        cv.put("INVENTORY", INVENTORY);
        db.insert("Users", null, cv);
        db.close();
    }

    /**
     * Reads the profile from the server again, stores it, then runs the callback.
     */
    public void update(boolean useCaches, Runnable callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(ID));
        NetworkManager.request_post(context, "https://store.example/cloner-api/profile", params, null, useCaches, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                try {
                    // getJSONObject throws when "profile" is missing, and the catch then skips
                    // both the save and the callback. onFailed does nothing either, so the
                    // callback runs only after a successful save.
                    setUserDataByJsonObject(response.getJSONObject("profile"));
                    APPLY();
                    // Runs after APPLY, so a callback that calls getInstance already sees the new
                    // values.
                    callback.run();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailed(String error) {
            }
        });
    }

    /**
     * Signs out: forgets the stored user, then tells the listener.
     */
    public void remove(ProfileFragment.OnRequestExitAccountListener listener) {
        SQLiteDatabase db = open();
        db.delete("Users", null, null);
        db.close();
        // Resetting the in-memory ID makes user_is_login false on this object too, not only on
        // instances read later.
        ID = 0;
        if (listener != null)
            listener.onRequestedExitAccount();
    }

    public int getID() {
        return ID;
    }

    public String getFIRST_NAME() {
        return FIRST_NAME;
    }

    public String getLAST_NAME() {
        return LAST_NAME;
    }

    public String getMOBILE() {
        return MOBILE;
    }

    public String getEMAIL() {
        return EMAIL;
    }

    public String getSYMBOL() {
        return SYMBOL;
    }

    public int getINVENTORY() {
        return INVENTORY;
    }

    public void setINVENTORY(int INVENTORY) {
        this.INVENTORY = INVENTORY;
    }

    /**
     * An inventory of 250000 shows as "250,000", then a space, then the stored symbol, which is
     * how the profile card and wallet display it.
     */
    public String getINVENTORY_FORMAT() {
        return new DecimalFormat("#,###,###").format(INVENTORY) + " " + SYMBOL;
    }
}
