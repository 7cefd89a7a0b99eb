/*
 * Shows one product's detail page and lets the user put it in the basket and change its quantity.
 * onCreate first renders the product passed in the intent through notifyMe. requestProduct then
 * fetches the full record with its related products, replaces the product field and renders again.
 * notifyMe rebuilds every section from the current product and the basket, and it runs again after
 * a color variant is picked and on each onResume. The plus and minus buttons read the quantity
 * back from the counter text in tv, so that text has to match the basket count.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.evleren.jiwstore.R;
import com.evleren.jiwstore.adapters.BrandsAdapter;
import com.evleren.jiwstore.adapters.ColorsAdapter;
import com.evleren.jiwstore.adapters.ProductsAdapter;
import com.evleren.jiwstore.models.BasketModel;
import com.evleren.jiwstore.models.CategoryModel;
import com.evleren.jiwstore.models.ProductModel;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityVisitProduct extends AppCompatActivity {

    /**
     * The activity itself, used as the Context for inflating views, starting activities, network
     * calls and basket access.
     */
    private final Context context = this;
    private ProductModel product;
    private ShimmerFrameLayout shimmer;
    private TextView tv, colorTitle;
    private ImageSlider imageSlider;
    /**
     * Title of the chosen color variant. It starts from the intent's product and is replaced when
     * the user picks a variant in the colors grid.
     */
    private String color;
    private boolean inBasket = false;
    /**
     * Copied from the intent's product so the variant choice and quantity survive when
     * requestProduct swaps in the freshly fetched product.
     */
    private int selectedProduct, count;
    private UserModel user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_visit_product);

        shimmer = findViewById(R.id.shimmer);
        colorTitle = findViewById(R.id.color_title);
        imageSlider = findViewById(R.id.imageSlider);
        // The "product" extra is required; every later line dereferences product without a null
        // check.
        product = (ProductModel) getIntent().getSerializableExtra("product");
        color = product.getColor();
        count = product.getCount();
        selectedProduct = product.getSelectedProduct();
        user = UserModel.getInstance(context);

        // Shows the variant title only when the incoming product carries a non-empty color, so
        // getColor must not return null here.
        if (!color.isEmpty()) {
            colorTitle.setVisibility(View.VISIBLE);
            colorTitle.setText(color);
        }
        tv = findViewById(R.id.tv);
        // Renders the intent's data at once so the page is filled while the fetch is still
        // running.
        notifyMe();
        requestProduct();
        tv.setText(String.valueOf(BasketModel.getInstance(context).getProductBasketCount(product)));


        findViewById(R.id.min).setOnClickListener(view -> {
            // The counter text is the current quantity, so it must always hold a plain integer for
            // parseInt.
            int i = Integer.parseInt(tv.getText().toString());
            // The quantity never drops below 1 from this button, so removing the item from the
            // basket is not done here.
            if (i > 1) {
                i--;
                tv.setText(String.valueOf(i));
                product.setCount(i);
                BasketModel.getInstance(context).updateBasket(product);
            }
        });

        findViewById(R.id.add).setOnClickListener(view -> {
            int i = Integer.parseInt(tv.getText().toString());
            i++;

            // The increment goes through when the product exists and has inventory 0, which is
            // treated as no stock limit, or when the new count is within inventory. Example:
            // inventory 3 and counter 3 gives i = 4, which is rejected. Inventory 0 on an existing
            // product lets i grow without bound.
            if (!(product.isExists() && product.getProduct_inventory() == 0 || i <= product.getProduct_inventory())) {
                return;
            }

            tv.setText(String.valueOf(i));
            product.setCount(i);
            BasketModel.getInstance(context).updateBasket(product);
        });

        findViewById(R.id.back).setOnClickListener(view -> finish());
    }

    /**
     * Posts the product id and shows the shimmer while waiting. On success it rebuilds product
     * from the response and re-renders; on any error it hides the shimmer and shows a fixed error
     * message.
     */
    private void requestProduct() {
        shimmer.showShimmer(true);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("product_id", String.valueOf(product.getId()));
        NetworkManager.request_post(context, "https://shop.example/cloner-api/product", parameters, null, true, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                shimmer.hideShimmer();
                try {
                    // Only a result code of 2 is handled. For any other code the shimmer is hidden
                    // and the page keeps the data it already shows.
                    if (response.getInt("result") == 2) {
                        // Replaces the intent's product, so the variant choice and count saved in
                        // onCreate have to be put back below.
                        product = new ProductModel(response.getJSONObject("product"));

                        List<ProductModel> relatedProducts = new ArrayList<>();
                        JSONArray products = response.getJSONArray("products");
                        for (int i = 0; i < products.length(); i++) {
                            relatedProducts.add(new ProductModel(products.getJSONObject(i)));
                        }
                        product.setProducts(relatedProducts);

                        product.setSelectedProduct(selectedProduct);
                        product.setCount(count);
                        // Called only after the selection and count are restored, so it sees the
                        // values the user had chosen.
                        product.apply();

                        if (product.getGallery().size() > 0) {
                            imageSlider.setVisibility(View.VISIBLE);

                            List<SlideModel> slides = new ArrayList<>();
                            for (String url : product.getGallery()) {
                                slides.add(new SlideModel(url, ScaleTypes.FIT));
                            }
                            imageSlider.setImageList(slides);
                            // Advances the gallery every 3000 ms.
                            imageSlider.startSliding(3000);
                        }

                        if (!product.getColor().isEmpty()) {
                            // The title comes from the selected variant's color model. When that
                            // model is null, the label keeps the text set in onCreate.
                            ProductModel p = product.get_selected_product();
                            if (p.getColorModel() != null) {
                                colorTitle.setVisibility(View.VISIBLE);
                                colorTitle.setText(p.getColorModel().getName());
                            }
                        }


                        notifyMe();
                    }
                } catch (Exception e) {
                    // A parse error in the response is reported through the same handler as a
                    // network failure, so the user gets the connection message either way.
                    onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String message) {
                shimmer.hideShimmer();
                Tools.errorMessage(context, "اتصال اینترنتی خود را بررسی کنید.");
            }
        });
    }

    /**
     * Rebuilds every section from product and the basket. It runs several times, so each list
     * container is cleared before it is filled. Any exception stops the rest of the pass and shows
     * the exception's message.
     */
    private void notifyMe() {
        try {
            if (product.getShort_description().isEmpty()) {
                ((View) findViewById(R.id.shortContent).getParent()).setVisibility(View.GONE);
            } else {
                ((View) findViewById(R.id.shortContent).getParent()).setVisibility(View.VISIBLE);
            }

            // A price of zero or less hides ordering and pricing; a later variant with a price
            // shows them again.
            if (product.getPrice() <= 0) {
                // These panels are hidden whenever the current product or variant has no positive
                // price.
                findViewById(R.id.add_basket_content).setVisibility(View.GONE);
                findViewById(R.id.price_content).setVisibility(View.GONE);
            } else {
                findViewById(R.id.add_basket_content).setVisibility(View.VISIBLE);
                findViewById(R.id.price_content).setVisibility(View.VISIBLE);
            }

            findViewById(R.id.basket).setOnClickListener(view -> {
                startActivity(new Intent(context, ActivityBasket.class));
            });

            // Breadcrumb row, present only when the product has a category path.
            LinearLayout route = findViewById(R.id.__route);
            if (product.getPath() != null) {
                route.setVisibility(View.VISIBLE);
                route.removeAllViews();

                // get_parent returns the leaf category first and the root last.
                List<CategoryModel> p = get_parent(new ArrayList<>(), product.getPath());
                LayoutInflater inflater = LayoutInflater.from(context);
                TextView h = (TextView) inflater.inflate(R.layout.view_route, route, false);
                h.setText("خانه");
                route.addView(h);
                // Walks backward so the breadcrumb reads from the root. Example: path Shoes whose
                // parent is Clothing gives p = [Shoes, Clothing], so the row shows home / Clothing
                // / Shoes. Each name opens that category.
                for (int i = p.size() - 1; i >= 0; i--) {

                    CategoryModel category = p.get(i);

                    TextView b = (TextView) inflater.inflate(R.layout.view_route, route, false);
                    b.setText("/");
                    route.addView(b);

                    TextView t = (TextView) inflater.inflate(R.layout.view_route, route, false);
                    t.setText(category.getName());
                    t.setOnClickListener(view -> {
                        Intent intent = new Intent(context, ActivityCategory.class);
                        intent.putExtra("category", category);
                        startActivity(intent);
                    });
                    route.addView(t);
                }
            } else {
                route.setVisibility(View.GONE);
            }


            if (product.getChildren() != null) {
                if (product.getChildren().size() > 0) {
                    findViewById(R.id._colors_pnl).setVisibility(View.VISIBLE);
                    RecyclerView rcyColor = findViewById(R.id._rcyColor);
                    rcyColor.setHasFixedSize(true);
                    rcyColor.setLayoutManager(new GridLayoutManager(context, 3));
                    // The lambda's color parameter hides the field of the same name, so the field
                    // is written through ActivityVisitProduct.this. Picking a variant stores its
                    // selection, calls apply on the product and runs notifyMe again, which also
                    // creates a new adapter.
                    rcyColor.setAdapter(new ColorsAdapter(product.getChildrenForColors(), (color, index) -> {
                        colorTitle.setVisibility(View.VISIBLE);
                        colorTitle.setText(color.getColorModel().getName());
                        selectedProduct = color.getSelectedProduct();
                        ActivityVisitProduct.this.color = color.getTitle();
                        product.setSelectedProduct(color.getId());
                        product.apply();
                        notifyMe();
                    }).setProductIcon(product.getThumbnail()));
                }
            }


            ((TextView) findViewById(R.id.title1)).setText(product.getTitle());
            ((TextView) findViewById(R.id.title)).setText(product.getTitle());
            ((TextView) findViewById(R.id.price)).setText(product.getFormatPrice(user.getSYMBOL()));
            TextView shortContent = findViewById(R.id.shortContent);


            if (product.getDescription().isEmpty()) {
                ((View) findViewById(R.id.web_view).getParent()).setVisibility(View.GONE);
            } else {
                WebView webView = findViewById(R.id.web_view);
                ((View) webView.getParent()).setVisibility(View.VISIBLE);

                String mimeType = "text/html";
                String encoding = "charset=utf-8";
                // Wraps the description in a right-to-left, justified page whose font-face is
                // loaded from an asset file.
                String htmlContent = "<html lang=\"fa-IR\" class=\"fontawesome-i2svg-active fontawesome-i2svg-complete\"><head><style type=\"text/css\">@font-face {font-family: 'Vazir';src: url('file:///android_asset/font/yekannumber.ttf');}*, div, header, head, table, h1, h2, h3, h4, h5, h6, section, p {    font-family: Vazir, serif;}</style></head><body style=\"text-align: justify;direction:rtl;\">" + product.getDescription() + "</body></html>";

                webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, mimeType, encoding, null);
            }

            if (product.getShort_description().isEmpty()) {
                shortContent.setVisibility(View.GONE);
            } else {
                shortContent.setVisibility(View.VISIBLE);
                // The two-argument fromHtml with compact mode exists from Android N; older
                // versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    shortContent.setText(Html.fromHtml(product.getShort_description(), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    shortContent.setText(Html.fromHtml(product.getShort_description()));
                }
            }


            // Image loading errors are swallowed; the launcher icon is both the placeholder and
            // the fallback.
            try {
                Picasso.get().load(product.getThumbnail()).error(R.mipmap.ic_launcher).placeholder(R.mipmap.ic_launcher).into(((ImageView) findViewById(R.id.icon)));
            } catch (Exception e) {
            }

            TextView sale = findViewById(R.id.sale);
            TextView percent = findViewById(R.id.__percent);
            // On sale, the regular price is shown with a strike-through next to the sale
            // percentage. Otherwise both views are cleared and hidden.
            if (product.isOnSale()) {
                sale.setText(product.getRegularPriceFormat(user.getSYMBOL()));
                sale.setPaintFlags(sale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                sale.setVisibility(View.VISIBLE);
                percent.setVisibility(View.VISIBLE);
                percent.setText(product.getSalePercentage() + "%");
            } else {
                sale.setText("");
                sale.setVisibility(View.GONE);
                percent.setVisibility(View.GONE);
            }

            Button addToBasket = findViewById(R.id.add_to_basket);
            // Whether the product is in the basket is read fresh from the basket on each pass, not
            // kept from earlier clicks.
            inBasket = BasketModel.getInstance(context).getProductBasketCount(product) > 0;

            if (inBasket) {
                findViewById(R.id.pnl_count).setVisibility(View.VISIBLE);
                tv.setText(String.valueOf(BasketModel.getInstance(context).getProductBasketCount(product)));
                addToBasket.setText("مشاهده سبد خرید");
                addToBasket.setBackgroundResource(R.drawable.bg_btn_order_danger_background);
                addToBasket.setTextColor(Color.BLACK);
            } else {
                findViewById(R.id.pnl_count).setVisibility(View.GONE);
                addToBasket.setText("افزودن به سبد خرید");
                addToBasket.setBackgroundResource(R.drawable.bg_btn_danger_background);
                addToBasket.setTextColor(Color.WHITE);
            }

            // Runs after the basket check, so an unavailable product hides the quantity panel and
            // disables the button even when it is already in the basket.
            if (!product.isExists()) {
                findViewById(R.id.pnl_count).setVisibility(View.GONE);
                addToBasket.setEnabled(false);
                addToBasket.setText("محصول موجود نمی باشد.");
            } else {
                addToBasket.setEnabled(true);
            }

            // First tap adds the product, sets the counter to 1, shows the quantity panel and
            // switches the button label and style. Later taps, once the basket count is positive,
            // open the basket screen.
            addToBasket.setOnClickListener(view -> {
                if (BasketModel.getInstance(context).getProductBasketCount(product) > 0) {
                    context.startActivity(new Intent(context, ActivityBasket.class));
                } else {
                    inBasket = true;
                    tv.setText(String.valueOf(1));
                    findViewById(R.id.pnl_count).setVisibility(View.VISIBLE);
                    BasketModel.getInstance(context).addToBasket(product);
                    addToBasket.setText("مشاهده سبد خرید");
                    addToBasket.setBackgroundResource(R.drawable.bg_btn_white_background);
                    addToBasket.setTextColor(Color.BLACK);
                }
            });


            RecyclerView brands_rcy = findViewById(R.id.brands_rcy);
            brands_rcy.setHasFixedSize(true);
            brands_rcy.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            brands_rcy.setAdapter(new BrandsAdapter(context, product.getBrands()));

            RecyclerView products = findViewById(R.id.products);
            TextView productsTitle = findViewById(R.id.___title);
            // The related products come from the fetch. Until then the list from the intent's
            // product decides whether this section is shown.
            if (product.getProducts().size() <= 0) {
                products.setVisibility(View.GONE);
                productsTitle.setVisibility(View.GONE);
            } else {
                products.setHasFixedSize(true);
                products.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                ProductsAdapter productsAdapter = new ProductsAdapter(product.getProducts(), context);
                productsAdapter.setWidth(getResources().getDimensionPixelSize(R.dimen._width), getResources().getDimensionPixelSize(R.dimen._width));
                products.setAdapter(productsAdapter);
            }

            if (product.getCategories().size() <= 0) {
                findViewById(R.id._cat_pnl).setVisibility(View.GONE);
            } else {
                findViewById(R.id._cat_pnl).setVisibility(View.VISIBLE);
            }

            if (product.getTags().size() <= 0) {
                findViewById(R.id._tag_pnl).setVisibility(View.GONE);
            } else {
                findViewById(R.id._tag_pnl).setVisibility(View.VISIBLE);
            }

            // Cleared first so repeated notifyMe passes do not stack duplicate category buttons.
            // The tags list below is handled the same way.
            LinearLayout view_button_pnl = findViewById(R.id.categories_list);
            view_button_pnl.removeAllViews();
            for (CategoryModel category : product.getCategories()) {
                Button button = (Button) LayoutInflater.from(context).inflate(R.layout.view_button, view_button_pnl, false);
                button.setText(category.getName());
                button.setOnClickListener(view -> {
                    Intent intent = new Intent(context, ActivityCategory.class);
                    intent.putExtra("category", category);
                    context.startActivity(intent);
                });
                view_button_pnl.addView(button);
            }

            LinearLayout view_button_tag_pnl = findViewById(R.id.tags_list);
            view_button_tag_pnl.removeAllViews();
            for (CategoryModel category : product.getTags()) {
                Button button = (Button) LayoutInflater.from(context).inflate(R.layout.view_button, view_button_tag_pnl, false);
                button.setText(category.getName());
                button.setOnClickListener(view -> {
                    Intent intent = new Intent(context, ActivityCategory.class);
                    intent.putExtra("category", category);
                    context.startActivity(intent);
                });
                view_button_tag_pnl.addView(button);
            }

            // Final sync of the counter with the basket, so the plus and minus buttons read the
            // current stored quantity.
            tv.setText(String.valueOf(BasketModel.getInstance(context).getProductBasketCount(product)));
        } catch (Exception e) {
            Tools.errorMessage(context, e.getMessage());
        }
    }

    /**
     * Collects categoryModel and all its ancestors by recursion into fresh lists, from leaf to
     * root. The chain has to end in a null parent, or the recursion never stops.
     */
    private List<CategoryModel> get_parent(List<CategoryModel> categories, CategoryModel categoryModel) {
        categories.add(categoryModel);

        if (categoryModel.getParent() != null) {
            categories.addAll(get_parent(new ArrayList<>(), categoryModel.getParent()));
        }

        return categories;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-renders on every return to the page, so basket changes made on other screens show up
        // in the counter and the button.
        notifyMe();
    }

    public void _finish(View view) {
        finish();
    }
}
