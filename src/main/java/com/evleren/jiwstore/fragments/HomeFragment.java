/*
 * Shows the store's home screen: a search box, fixed feature shortcuts, and a menu area whose
 * slider images and request row come from a POST to the main-menu endpoint. The inflated view is
 * cached in mainView, so the first onCreateView wires everything, and later calls only re-request
 * while the shimmer is still visible. requestMainMenus hides the content and saves the limit
 * values from the response into preferences. It then hands slider parsing to a worker thread,
 * which posts each view change back to the UI thread and hides the shimmer last. A static helper
 * fetches further product pages into a ProductsAdapter, and basket updates from that adapter are
 * forwarded to a listener set through setListener.
 */
package com.evleren.jiwstore.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.evleren.jiwstore.R;
import com.evleren.jiwstore.activities.ActivityAboutUs;
import com.evleren.jiwstore.activities.ActivityBasket;
import com.evleren.jiwstore.activities.ActivityNewRequest;
import com.evleren.jiwstore.activities.ActivitySearch;
import com.evleren.jiwstore.activities.StoreActivity;
import com.evleren.jiwstore.adapters.ProductsAdapter;
import com.evleren.jiwstore.models.CategoryModel;
import com.evleren.jiwstore.models.ProductModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the adapter's basket callback so it can relay product-list basket changes to whatever
 * listener the host registers.
 */
public class HomeFragment extends Fragment implements ProductsAdapter.OnBasketUpdatedListener {
    private View mainView;
    private LinearLayout menuLayout;
    private View home_content;
    private SwipeRefreshLayout refresh;
    private ShimmerFrameLayout shimmer;

    private ImageSlider imageSlider;
    /**
     * Counts menu loads; a worker of an earlier load that is still running adds no request row.
     */
    private int menuLoads = 0;
    private final List<CategoryModel> categories=new ArrayList<>();

    /**
     * Receives forwarded basket updates; it stays null until setListener is called, and while null
     * updateBasket does nothing.
     */
    private ProductsAdapter.OnBasketUpdatedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing mainView across view recreations keeps the inflated layout and its listeners, so
        // setup and the first menu request run once per fragment instance.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.view_home, container, false);
            menuLayout = mainView.findViewById(R.id.__menu);
            shimmer = mainView.findViewById(R.id.shimmer);
            home_content = mainView.findViewById(R.id.home_content);
            EditText search = mainView.findViewById(R.id.search);
            // Any editor action with non-empty text opens the search screen with the text under
            // the "search" extra and consumes the event; empty text returns false, so the action
            // falls through to default handling.
            search.setOnEditorActionListener((textView, i, keyEvent) -> {
                String search_string = search.getText().toString();
                if (!search_string.isEmpty()) {
                    Intent intent = new Intent(getContext(), ActivitySearch.class);
                    intent.putExtra("search", search_string);
                    startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            });
            refresh = mainView.findViewById(R.id.refresh);
            imageSlider = mainView.findViewById(R.id.imageSlider);
            requestMainMenus();
            // Pull-to-refresh reruns the same load; the spinner is stopped in the success
            // callback's finally block or in onFailed.
            refresh.setOnRefreshListener(this::requestMainMenus);

            readFeatures();
        } else {
            // The shimmer is only set to GONE by a finished worker or by onFailed, so a visible
            // shimmer on a reused view means the earlier load never completed, and it is retried.
            if (shimmer.getVisibility() == View.VISIBLE) {
                requestMainMenus();
            }
        }
        return mainView;
    }

    private void readFeatures() {
        // The pay and charge entries only show a "coming soon" message.
        mainView.findViewById(R.id.pay_receipt).setOnClickListener(view -> Tools.successMessage(getContext(), getString(R.string.this_section_will_be_activated_soon)));
        mainView.findViewById(R.id.buy_charge).setOnClickListener(view -> Tools.successMessage(getContext(), getString(R.string.this_section_will_be_activated_soon)));
        mainView.findViewById(R.id.basket_item).setOnClickListener(view -> startActivity(new Intent(getContext(), ActivityBasket.class)));
        // Policy and help entries open external pages in whatever app handles ACTION_VIEW for the
        // URL.
        mainView.findViewById(R.id.role_item).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/%d9%85%d8%ac%d9%88%d8%b2-%d9%87%d8%a7%db%8c-%d8%a7%d8%b9%d8%aa%d9%85%d8%a7%d8%af/"))));
        mainView.findViewById(R.id.security).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/%d8%b3%db%8c%d8%a7%d8%b3%d8%aa-%d8%ad%d9%81%d8%b8-%d8%ad%d8%b1%db%8c%d9%85-%d8%ae%d8%b5%d9%88%d8%b5%db%8c/"))));
        mainView.findViewById(R.id.questions_item).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/%d8%b3%d9%88%d8%a7%d9%84%d8%a7%d8%aa-%d9%85%d8%aa%d8%af%d8%a7%d9%88%d9%84/"))));
        mainView.findViewById(R.id.developer_item).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/"))));
        mainView.findViewById(R.id.about_us_item).setOnClickListener(view -> startActivity(new Intent(getContext(), ActivityAboutUs.class)));
    }

    private void requestMainMenus() {
        // Content stays hidden while loading and only becomes visible again on a response with
        // result 2.
        home_content.setVisibility(View.GONE);
        this.shimmer.showShimmer(true);
        NetworkManager.request_post(getContext(), "https://shop.example/app-api/main-menu", null, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                try {
                    int result = response.getInt("result");
                    // Only result 2 counts as success; any other value shows the server's message
                    // and leaves the content hidden with the shimmer still shown.
                    if (result == 2) {
                        home_content.setVisibility(View.VISIBLE);
                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        try {
                            // The limit values are stored in the "CLONER" preferences; a missing
                            // or mistyped key throws before apply, so nothing from this response
                            // is saved, but the menu still builds.
                            SharedPreferences preferences = getContext().getSharedPreferences("CLONER", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("have_limit", response.getBoolean("have_limit"));
                            editor.putInt("min_limit", response.getInt("min_limit"));
                            editor.putInt("max_limit", response.getInt("max_limit"));
                            editor.apply();
                        } catch (Exception e) {
                        }
                        // Each load fills its own slide list, and clearing first keeps repeated
                        // refreshes from stacking request rows on top of the previous ones.
                        final List<SlideModel> sliders = new ArrayList<>();
                        menuLayout.removeAllViews();
                        // Take this load's number before starting the worker. For example, two
                        // quick refreshes give loads 1 and 2; when load 1's posted runnable runs,
                        // menuLoads is already 2, so only load 2's row is added.
                        final int load = ++menuLoads;
                        // sliders are parsed off the main thread; views are touched via runOnUiThread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray sliders_array = response.getJSONArray("sliders");
                                    // An empty array and an array with no non-empty image URL both
                                    // end with the slider hidden.
                                    if (sliders_array.length() > 0) {
                                        for (int i = 0; i < sliders_array.length(); i++) {
                                            CategoryModel model = new CategoryModel(sliders_array.getJSONObject(i));
                                            if (!model.getImage_url().isEmpty()) {
                                                sliders.add(new SlideModel(model.getImage_url(), ScaleTypes.FIT));
                                            }
                                        }

                                        if (sliders.size() > 0) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    imageSlider.setVisibility(View.VISIBLE);
                                                    imageSlider.setImageList(sliders);
                                                    // Slides advance every 3000 ms.
                                                    imageSlider.startSliding(3000);
                                                }
                                            });
                                        } else {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    imageSlider.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    } else {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageSlider.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                    try {
                                        // The request row is inflated on the worker thread but
                                        // only bound and attached on the UI thread, since views
                                        // may only be added to menuLayout there.
                                        View view = inflater.inflate(R.layout.view_request_item, null, false);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Click handlers are bound on every load, even for a
                                                // row that the check below leaves unattached.
                                                view.findViewById(R.id.store).setOnClickListener(view -> startActivity(new Intent(getContext(), StoreActivity.class)));
                                                view.findViewById(R.id.wast).setOnClickListener(view -> startActivity(new Intent(getContext(), ActivityNewRequest.class)));
                                                view.findViewById(R.id.driver).setOnClickListener(view -> Tools.successMessage(getContext(), getString(R.string.this_section_will_be_activated_soon)));
                                                if (load == menuLoads)
                                                    menuLayout.addView(view);
                                            }
                                        });

                                    } catch (Exception e) {
                                    }

                                    // Posted after the slider and row runnables, so on the UI
                                    // thread's queue the shimmer is hidden only after those
                                    // updates have run.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            shimmer.hideShimmer();
                                            shimmer.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        }).start();

                    } else {
                        String message = response.getString("message");
                        Tools.errorMessage(getContext(), message);
                    }
                } catch (Exception e) {
                    // A parse failure in the response is reported like a network failure, which
                    // hides the shimmer and the content.
                    onFailed(e.getMessage());
                } finally {
                    // Runs for every outcome of the success callback, including the non-2 result
                    // path, so the refresh spinner always stops there.
                    refresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailed(String message) {
                // Wrapped in try because the fragment may be detached when the callback runs;
                // getString then throws, and the rest of the UI reset is skipped.
                try {
                    Tools.errorMessage(getContext(), getString(R.string.check_internet_connection));
                    refresh.setRefreshing(false);
                    shimmer.hideShimmer();
                    shimmer.setVisibility(View.GONE);
                    home_content.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void setListener(ProductsAdapter.OnBasketUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Loads one page of products for a taxonomy into an existing adapter; for example, page 2 with
     * limit 10 sends page="2", taxonomy and limit="10" as POST params. Being static, it uses only
     * the context and views passed in.
     */
    public static void request_new_products(Context context, String taxonomy, int page, int limit, ProductsAdapter adapter, View progress) {
        progress.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("taxonomy", taxonomy);
        params.put("limit", String.valueOf(limit));
        NetworkManager.request_post(context, "https://shop.example/app-api/main-menu-products", params, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                try {
                    JSONArray products_array = response.getJSONArray("products");
                    List<ProductModel> products = new ArrayList<>();
                    for (int i = 0; i < products_array.length(); i++) {
                        products.add(new ProductModel(products_array.getJSONObject(i)));
                    }
                    // Products are appended only if the whole array parses; one bad entry drops
                    // the page.
                    adapter.addNewProducts(products);
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    progress.setVisibility(View.GONE);
                    // Clearing the in-load flag here and in onFailed lets the adapter ask for
                    // another page whatever the outcome.
                    adapter.setInLoadNewProducts(false);
                }
            }

            @Override
            public void onFailed(String message) {
                progress.setVisibility(View.GONE);
                adapter.setInLoadNewProducts(false);
            }
        });
    }

    /**
     * Forwards basket changes to the registered listener; without one, the call is dropped.
     */
    @Override
    public void updateBasket() {
        if (listener != null) {
            listener.updateBasket();
        }
    }
}
