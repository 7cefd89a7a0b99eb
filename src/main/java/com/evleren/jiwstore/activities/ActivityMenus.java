/*
 * Hosts the four tabs of the main screen. Home, Wallet and Profile are fragments placed into
 * menus_pnl by show, which also hides the requests list; Requests instead hides the panel, shows
 * requests_rcy and fetches the user's pickup requests into it each time it is tapped. Profile
 * reports sign-out and language changes through the listener this activity registers, leading back
 * to login or to recreating the screen in the new language.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.RequestsHistoryAdapter;
import com.evleren.jiwstore.fragments.HomeFragment;
import com.evleren.jiwstore.fragments.ProfileFragment;
import com.evleren.jiwstore.fragments.WalletFragment;
import com.evleren.jiwstore.models.HistoryModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: tabs Home, Requests (the user's pickup requests), Wallet and Profile. It hears
 * Profile's sign-out and language change.
 */
public class ActivityMenus extends AppCompatActivity implements ProfileFragment.OnRequestExitAccountListener {

    private final Context context = this;
    /**
     * Each fragment is created once per activity instance and reused every time its tab is shown;
     * recreate builds new ones.
     */
    private final HomeFragment home = new HomeFragment();
    private final WalletFragment wallet = new WalletFragment();
    private final ProfileFragment profile = new ProfileFragment();
    private View menus_pnl;
    private RecyclerView requests_rcy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_menus);

        menus_pnl = findViewById(R.id.menus_pnl);
        requests_rcy = findViewById(R.id.requests_rcy);
        requests_rcy.setLayoutManager(new LinearLayoutManager(context));
        // Registers this activity so Profile's sign-out and language callbacks arrive here.
        profile.setListener(this);

        findViewById(R.id.tab_home).setOnClickListener(v -> show(home));
        findViewById(R.id.tab_requests).setOnClickListener(v -> requestHistory());
        findViewById(R.id.tab_wallet).setOnClickListener(v -> show(wallet));
        findViewById(R.id.tab_profile).setOnClickListener(v -> show(profile));
        // Home is the tab shown first.
        show(home);
    }

    private void show(Fragment fragment) {
        // The list and the fragment panel share the same area, so each mode hides the other before
        // showing itself.
        requests_rcy.setVisibility(View.GONE);
        menus_pnl.setVisibility(View.VISIBLE);
        // replace swaps out whatever fragment is in the panel; commit schedules the transaction
        // rather than running it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.menus_pnl, fragment).commit();
    }

    private void requestHistory() {
        menus_pnl.setVisibility(View.GONE);
        requests_rcy.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(UserModel.getInstance(context).getID()));
        // Every tap of the Requests tab makes a new request and a new adapter, so the list is
        // rebuilt from the server each time.
        NetworkManager.request_post(context, "https://shop-backend.example/cloner-api/requests", params, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                try {
                    JSONArray requests = response.getJSONArray("requests");
                    List<HistoryModel> histories = new ArrayList<>();
                    for (int i = 0; i < requests.length(); i++)
                        histories.add(new HistoryModel(requests.getJSONObject(i)));
                    requests_rcy.setAdapter(new RequestsHistoryAdapter(context, histories));
                } catch (Exception e) {
                    onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                Tools.errorMessage(context, getString(R.string.check_internet_connection));
            }
        });
    }

    @Override
    public void onRequestedExitAccount() {
        // Login opens and this screen finishes, so it is removed from the back stack after
        // sign-out.
        startActivity(new Intent(context, ActivityLogin.class));
        finish();
    }

    @Override
    public void onLanguageChanged() {
        // Applies the new language before recreate, so the rebuilt screen loads its strings in it;
        // onCreate then applies it again.
        Tools.setLanguage(context);
        recreate();
    }
}
