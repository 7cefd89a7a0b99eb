/*
 * Static helpers for the UI: applying and choosing the app language, showing short or long toasts,
 * checking the shape of a mobile number, and filling the profile card from the stored user. The
 * language picker and getLanguageTitle both rely on the two parallel arrays, where index 0 is the
 * default language.
 */
package com.evleren.jiwstore.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.UserModel;

import java.util.Locale;

public class Tools {
    /**
     * Kept in step with LANGUAGE_TITLES by index, since the dialog reads both arrays at the same
     * position.
     */
    private static final String[] LANGUAGE_CODES = {"fa", "en"};
    private static final String[] LANGUAGE_TITLES = {"فارسی", "English"};

    /**
     * Applies the language saved in the "CLONER_LANGUAGE" preferences ("fa" when none) to the
     * context's resources.
     */
    public static void setLanguage(Context context) {
        String language = context.getSharedPreferences("CLONER_LANGUAGE", Context.MODE_PRIVATE).getString("language", "fa");
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(new Locale(language));
        // Changes the shared Resources object, so strings loaded afterwards through this context
        // come out in the saved language.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static Dialog showLanguageDialog(Context context, OnLanguageSelectedListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.select_language)
                .setItems(LANGUAGE_TITLES, (dialog, which) -> listener.onLanguageSelected(LANGUAGE_TITLES[which], LANGUAGE_CODES[which]))
                .setCancelable(false)
                .create();
    }

    public static String getLanguageTitle(String code) {
        // Any code other than "en", including unknown ones, maps to the first title. code must not
        // be null.
        return code.equals("en") ? LANGUAGE_TITLES[1] : LANGUAGE_TITLES[0];
    }

    public static void errorMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void successMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * An Iranian mobile number: 09 and nine more digits.
     */
    public static boolean checkMobileAuthentication(String phoneNumber) {
        // matches needs the whole string to fit, so "09120000000" passes while "+989120000000" or
        // any twelve-digit string fails.
        return phoneNumber.matches("09[0-9]{9}");
    }

    public static void load_profile_card_content(View view, Context context) {
        // Reads the user from the database on each call, so the card shows whatever APPLY last
        // stored.
        UserModel user = UserModel.getInstance(context);
        ((TextView) view.findViewById(R.id.account_user_name)).setText(user.getFIRST_NAME() + " " + user.getLAST_NAME());
        ((TextView) view.findViewById(R.id.account_phone_number)).setText(user.getMOBILE());
        ((TextView) view.findViewById(R.id.account_inventory)).setText(user.getINVENTORY_FORMAT());
    }

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(String title, String code);
    }
}
