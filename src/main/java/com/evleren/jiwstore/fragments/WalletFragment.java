/*
 * Runs a wallet screen with two tabs that swap one of two child views into a single frame. One tab
 * tops up the balance, either through a chosen payment gateway or with a 12-character credit code.
 * The other tab lists past payments. onCreateView builds the outer layout once and keeps it, but
 * it rebuilds both child views and rewires their listeners on every call, so initViews must run
 * before readToolsListener. Gateways are fetched each time the views are built, and payments are
 * fetched only when their tab is first opened after a build. Each server call posts form
 * parameters through NetworkManager and handles the reply in callbacks that hide the loading
 * indicator before showing success or an error.
 */
package com.evleren.jiwstore.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.evleren.jiwstore.R;
import com.evleren.jiwstore.activities.ActivityTransferMoney;
import com.evleren.jiwstore.adapters.PaymentsAdapter;
import com.evleren.jiwstore.models.PaymentModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.kusu.library.LoadingButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletFragment extends Fragment {
    private TextView btn_payments_list, btn_add_inventory;
    private FrameLayout wallet_pnl;
    private View mainView, addInventoryView, paymentsListView;
    /**
     * A value of 1 means the add-inventory view is in wallet_pnl and 2 means the payments list;
     * tab clicks compare against it so that clicking the tab already shown does nothing.
     */
    private int activeView = 1;
    private RecyclerView payments_rcy;
    private EditText charge_code_et, price_et;
    private LoadingButton btn_add_pay_inventory, apply_credit_code;
    private TextView inventory_tv;
    private RadioGroup gatewaysList;
    private UserModel user;
    /**
     * haveGateways becomes true only after a gateway reply is parsed, and until then the pay
     * button fetches gateways instead of paying. loadedPayments blocks repeat payment requests
     * until initViews resets it.
     */
    private boolean haveGateways =false, loadedPayments = false;

    /**
     * Fragment subclasses need a public no-argument constructor so the framework can re-create
     * them.
     */
    public WalletFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mainView == null) {
            // mainView is kept across calls, so the outer layout, the profile card and the
            // transfer listener are set up only once per fragment instance. container only
            // supplies layout params, because attachToRoot is false.
            mainView = LayoutInflater.from(getContext()).inflate(R.layout.activity_wallet, container, false);
            Tools.load_profile_card_content(mainView, getContext());
            btn_payments_list = mainView.findViewById(R.id.btn_payments_list);
            btn_add_inventory = mainView.findViewById(R.id.btn_add_inventory);
            wallet_pnl = mainView.findViewById(R.id.wallet_pnl);
            mainView.findViewById(R.id.transfer_money).setOnClickListener(view -> startActivity(new Intent(getContext(), ActivityTransferMoney.class)));

        }
        user = UserModel.getInstance(getContext());
        // initViews needs the tab buttons and wallet_pnl found above, and readToolsListener
        // attaches listeners to the views that initViews creates, so the order matters.
        initViews(inflater);
        readToolsListener();


        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // inventory_tv stays null until the first onCreateView runs. On every resume after that,
        // the balance text is read again from UserModel.
        if(inventory_tv != null) {
            inventory_tv.setText(UserModel.getInstance(getContext()).getINVENTORY_FORMAT());
        }
    }

    private void readToolsListener() {
        btn_add_inventory.setOnClickListener(view -> {
            if (activeView != 1) {
                activeView = 1;
                // The frame holds exactly one tab view, so the old one is removed first and does
                // not stay stacked under the new one.
                wallet_pnl.removeAllViews();
                wallet_pnl.addView(addInventoryView);
                btn_add_inventory.setBackgroundColor(Color.BLACK);
                btn_add_inventory.setTextColor(Color.WHITE);
                btn_payments_list.setBackgroundColor(Color.WHITE);
                btn_payments_list.setTextColor(Color.BLACK);
            }
        });

        btn_payments_list.setOnClickListener(view -> {
            if (activeView != 2) {
                activeView = 2;
                wallet_pnl.removeAllViews();
                wallet_pnl.addView(paymentsListView);
                btn_payments_list.setBackgroundColor(Color.BLACK);
                btn_payments_list.setTextColor(Color.WHITE);
                btn_add_inventory.setBackgroundColor(Color.WHITE);
                btn_add_inventory.setTextColor(Color.BLACK);
                // Payments load lazily on the first opening of this tab, and again after initViews
                // resets the flag.
                if (!loadedPayments)
                    loadPayments();
            }

        });

        btn_add_pay_inventory.setOnClickListener(view -> {
            String price = price_et.getText().toString();
            // Without gateways, a click calls requestGateways(true), whose success handler clicks
            // this button again, so the payment continues with the new list.
            if (haveGateways) {
                // An empty amount field makes the click do nothing and show no message.
                if (!price.isEmpty()) {
                    // Text that is not an integer or is out of int range is refused with a message.
                    final int price_int;
                    try {
                        price_int = Integer.parseInt(price);
                    } catch (NumberFormatException e) {
                        Tools.errorMessage(getContext(), getString(R.string.amount_is_not_valid));
                        return;
                    }
                    String gateway = get_active_gateway();
                    // An empty string from get_active_gateway means no radio button is checked.
                    if (gateway.isEmpty()) {
                        Tools.errorMessage(getContext(), getString(R.string.first_select_gateway));
                    } else if (price_int >= 1) {

                        HashMap<String, String> params = new HashMap<>();
                        params.put("gateway", gateway);
                        // The parsed value is sent rather than the raw text, so an input of 007 is
                        // posted as 7.
                        params.put("price", String.valueOf(price_int));
                        params.put("user_id", String.valueOf(user.getID()));

                        btn_add_pay_inventory.showLoading();
                        NetworkManager.request_post(getContext(), "https://store.example/cloner-api/wallet-additional", params, null, false
                                , new NetworkManager.OnRequestNetworkListener() {
                                    @Override
                                    public void onSuccessResponse(JSONObject jsonObject, HashMap<String, String> headers) {
                                        btn_add_pay_inventory.hideLoading();
                                        try {
                                            // The reply must carry pay_url, which is opened with
                                            // an ACTION_VIEW intent. A missing key or an intent
                                            // with no handler throws, and the error goes to
                                            // onFailed, which shows the connection message rather
                                            // than the server text.
                                            String pay_url = jsonObject.getString("pay_url");
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(pay_url)));
                                        } catch (Exception e) {
                                            onFailed(e.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onFailed(String message) {
                                        btn_add_pay_inventory.hideLoading();
                                        Tools.errorMessage(getContext(), getString(R.string.check_internet_connection));
                                    }
                                });
                    } else {
                        // The resource text holds xxx as a placeholder, which is replaced with the
                        // user's currency symbol.
                        Tools.errorMessage(getContext(), getString(R.string.min_price_for_additional_inventory_is).replace("xxx", user.getSYMBOL()));
                    }
                }
            } else {
                requestGateways(true);
            }
        });

        apply_credit_code.setOnClickListener(view -> {
            String credit_code = charge_code_et.getText().toString();
            // Only the length is checked here: a code of 11 or 13 characters is refused locally,
            // and the content is left to the server.
            if (credit_code.length() != 12) {
                Tools.errorMessage(getContext(), getString(R.string.credit_code_is_not_valid));
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", String.valueOf(user.getID()));
                params.put("code", credit_code);

                apply_credit_code.showLoading();
                NetworkManager.request_post(getContext(), "https://store.example/requests/add_charge/", params, null, false
                        , new NetworkManager.OnRequestNetworkListener() {
                            @Override
                            public void onSuccessResponse(JSONObject jsonObject, HashMap<String, String> headers) {
                                apply_credit_code.hideLoading();
                                try {
                                    // A result of 2 counts as success, as in loadPayments; any
                                    // other value shows the server's own message.
                                    if (jsonObject.getInt("result") == 2) {
                                        // user.update refreshes the stored user, and its callback
                                        // writes the formatted balance again. The next line shows
                                        // the balance from the reply right away.
                                        user.update(true, () -> inventory_tv.setText(user.getINVENTORY_FORMAT()));
                                        inventory_tv.setText(jsonObject.getString("inventory") + user.getSYMBOL());
                                        charge_code_et.setText("");
                                        Tools.successMessage(getContext(), jsonObject.getString("message"));
                                    } else {
                                        Tools.errorMessage(getContext(), jsonObject.getString("message"));
                                    }
                                } catch (Exception e) {
                                    onFailed(e.getMessage());
                                }
                            }

                            @Override
                            public void onFailed(String message) {
                                apply_credit_code.hideLoading();
                                Tools.errorMessage(getContext(), getString(R.string.check_internet_connection));
                            }
                        });
            }
        });
    }

    /**
     * Scans the radio group's children in order and returns the tag of the first checked one,
     * which requestGateways set to the gateway key. It returns an empty string when none is
     * checked or the group is empty. Every child is cast to RadioButton, so the group must hold
     * only radio buttons.
     */
    public String get_active_gateway() {
        for (int i = 0; i < gatewaysList.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) gatewaysList.getChildAt(i);
            if (radioButton.isChecked()) {
                return (String) radioButton.getTag();
            }
        }
        return "";
    }

    /**
     * Posts the user id and an empty date, then fills payments_rcy from the reply's payments
     * array, showing a shimmer while the request runs.
     */
    private void loadPayments() {

        HashMap<String, String> postData = new HashMap<>();
        postData.put("user_id", String.valueOf(user.getID()));
        postData.put("date", "");

        ShimmerFrameLayout shimmer = paymentsListView.findViewById(R.id.shimmer);
        shimmer.showShimmer(true);

        NetworkManager.request_post(getContext(), "https://store.example/cloner-api/wallet-payments", postData, null, true, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject, HashMap<String, String> headers) {
                try {
                    shimmer.hideShimmer();
                    if (jsonObject.getInt("result") == 2) {
                        // The flag is set only on result 2, so an error reply or a failure lets
                        // the next tab click try again.
                        loadedPayments = true;
                        JSONArray jsonArray = jsonObject.getJSONArray("payments");
                        List<PaymentModel> payments = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            payments.add(new PaymentModel(jsonArray.getJSONObject(i)));
                        }

                        payments_rcy.setHasFixedSize(true);
                        payments_rcy.setLayoutManager(new LinearLayoutManager(getContext()));
                        // Each successful load installs a new adapter over a freshly built list,
                        // replacing any earlier one.
                        payments_rcy.setAdapter(new PaymentsAdapter(payments, getContext()));

                        // The no_value view shows for an empty list and is hidden otherwise.
                        if (payments.size() <= 0) {
                            paymentsListView.findViewById(R.id.no_value).setVisibility(View.VISIBLE);
                        } else {
                            paymentsListView.findViewById(R.id.no_value).setVisibility(View.GONE);
                        }
                    } else {
                        Tools.errorMessage(getContext(), jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    // A missing key or a bad entry in the reply is treated like a network failure.
                    onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String message) {
                // getString throws when the fragment is no longer attached to its host, and the
                // try keeps a late reply from crashing the app.
                try {
                    shimmer.hideShimmer();
                    Tools.errorMessage(getContext(), getString(R.string.check_internet_connection));
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * Both child views are inflated again on every call, with wallet_pnl passed only for layout
     * params. All fields that point into them are refreshed here, so listeners set afterwards act
     * on the new views.
     */
    private void initViews(LayoutInflater inflater) {
        addInventoryView = inflater.inflate(R.layout.view_wallet_add_inventory, wallet_pnl, false);
        paymentsListView = inflater.inflate(R.layout.view_wallet_payments, wallet_pnl, false);
        price_et = addInventoryView.findViewById(R.id.price_et);
        charge_code_et = addInventoryView.findViewById(R.id.credit_charge_et);
        apply_credit_code = addInventoryView.findViewById(R.id.apply_credit_code);
        inventory_tv = addInventoryView.findViewById(R.id.inventory_tv);
        btn_add_pay_inventory = addInventoryView.findViewById(R.id.btn_add_pay_inventory);
        payments_rcy = paymentsListView.findViewById(R.id.payments_rcy);
        gatewaysList = addInventoryView.findViewById(R.id.gatewaysList);

        wallet_pnl.removeAllViews();
        wallet_pnl.addView(addInventoryView);
        // The shown add-inventory tab is the active one again, and the new payments view loads.
        activeView = 1;
        loadedPayments = false;
        btn_add_inventory.setBackgroundColor(Color.BLACK);
        btn_add_inventory.setTextColor(Color.WHITE);
        btn_payments_list.setBackgroundColor(Color.WHITE);
        btn_payments_list.setTextColor(Color.BLACK);

        inventory_tv.setText(user.getINVENTORY_FORMAT());
        // A false argument means a successful reply only fills the list and does not press the pay
        // button.
        requestGateways(false);
    }

    /**
     * Fetches the gateway list with no parameters and rebuilds the radio buttons in gatewaysList
     * from it.
     */
    private void requestGateways(boolean request_btn_click) {
        ShimmerFrameLayout shimmer = addInventoryView.findViewById(R.id.shimmer);
        shimmer.showShimmer(true);
        NetworkManager.request_post(getContext(), "https://store.example/cloner-api/gateways", null, null, true
                , new NetworkManager.OnRequestNetworkListener() {
                    @Override
                    public void onSuccessResponse(JSONObject jsonObject, HashMap<String, String> headers) {
                        try {
                            shimmer.hideShimmer();
                            JSONArray jsonArray = jsonObject.getJSONArray("gateways");

                            // Clearing first keeps repeated calls from adding the same gateways
                            // twice.
                            gatewaysList.removeAllViews();

                            boolean select_first = false;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject gw = jsonArray.getJSONObject(i);

                                // Entries whose key is cod are left out of the list.
                                if (gw.getString("key").equals("cod")) {
                                    continue;
                                }

                                RadioButton rb = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.view_check_out_radio, null);

                                rb.setText(gw.getString("title"));
                                rb.setTag(gw.getString("key"));
                                // The first gateway shown is checked: for keys cod, a, b in that
                                // order, a is checked.
                                if (!select_first) {
                                    select_first = true;
                                    rb.setChecked(true);
                                }

                                gatewaysList.addView(rb);
                            }

                            // The panel is shown and haveGateways is set even if no button was
                            // added. In that case get_active_gateway returns an empty string and a
                            // pay click shows the select-gateway message.
                            addInventoryView.findViewById(R.id.gatewaysListpnl).setVisibility(View.VISIBLE);
                            haveGateways = true;
                            // Only the pay button's path passes true. performClick reruns that
                            // listener with haveGateways now true, so it does not call back here
                            // again.
                            if (request_btn_click)
                                btn_add_pay_inventory.performClick();
                        } catch (Exception e) {
                            onFailed(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        try {
                            // This runs for network failures and also for parse errors passed on
                            // from onSuccessResponse, and the try again covers a fragment that is
                            // no longer attached.
                            shimmer.hideShimmer();
                            Tools.errorMessage(getContext(), getString(R.string.check_internet_connection));
                        } catch (Exception ignored) {

                        }
                    }
                });
    }

}
