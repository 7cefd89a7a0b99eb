/*
 * Builds the profile tab once and caches it in mainView. It fills the profile card, links the
 * addresses, orders, profile and favorites entries to their screens, and passes the exit tap to
 * UserModel.remove together with the listener. A language entry shows the saved language's title
 * and lets the user pick another. The choice is written to the "CLONER_LANGUAGE" preferences, and
 * then onLanguageChanged is called on the listener, which the host supplies through setListener.
 */
package com.evleren.jiwstore.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.activities.ActivityAddresses;
import com.evleren.jiwstore.activities.ActivityMyFavorites;
import com.evleren.jiwstore.activities.ActivityMyOrders;
import com.evleren.jiwstore.activities.ActivityProfile;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.Tools;

public class ProfileFragment extends Fragment {
    private View mainView;
    private OnRequestExitAccountListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.activity_profile, container, false);
            UserModel userModel = UserModel.getInstance(getContext());
            Tools.load_profile_card_content(mainView, getContext());
            mainView.findViewById(R.id.addresses).setOnClickListener(view -> startActivity(new Intent(getContext(), ActivityAddresses.class)));
            mainView.findViewById(R.id.orders).setOnClickListener(view -> startActivity(new Intent(getContext(), ActivityMyOrders.class)));
            mainView.findViewById(R.id.profile).setOnClickListener(view -> startActivity(new Intent(getContext(), ActivityProfile.class)));
            mainView.findViewById(R.id.my_favorites).setOnClickListener(view -> startActivity(new Intent(getContext(), ActivityMyFavorites.class)));
            // The lambda reads the listener field at click time, so a listener set after the view
            // is built is still passed.
            mainView.findViewById(R.id.exit).setOnClickListener(view -> userModel.remove(listener));
            handleLanguage();
        }
        return mainView;
    }

    private void handleLanguage() {
        // Skipped when the fragment is detached, which leaves the language label unset.
        if (getActivity() != null) {
            SharedPreferences languageSetting = getActivity().getSharedPreferences("CLONER_LANGUAGE", Context.MODE_PRIVATE);
            // Falls back to "fa" when no language has been saved.
            String appLanguage = languageSetting.getString("language", "fa");
            TextView language = mainView.findViewById(R.id.language);
            language.setText(Tools.getLanguageTitle(appLanguage));
            language.setOnClickListener(view -> Tools.showLanguageDialog(getContext(), (title, code) -> {
                SharedPreferences.Editor editor = languageSetting.edit();
                editor.putBoolean("is_show", true);
                editor.putString("language", code);
                editor.apply();

                // A null listener only skips the notification; the preference is already written.
                if (listener != null) {
                    listener.onLanguageChanged();
                }
            }).show());
        }
    }

    public void setListener(OnRequestExitAccountListener listener) {
        this.listener = listener;
    }

    public interface OnRequestExitAccountListener {
        void onRequestedExitAccount();

        void onLanguageChanged();
    }
}
