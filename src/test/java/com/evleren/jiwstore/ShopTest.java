/*
 * Drives the shop side of the app on top of the local StoreServer: the home tab, store sections,
 * search, categories, product pages, bookmarks, basket, checkout and order history. Most tests
 * sign in, open a screen, wait with waitFor for the server's answer, and then click through.
 * Screen hand-offs are followed with next or started, and both consume the application's record of
 * started activities, so a start left unread would be seen by a later check. Product pages are
 * reached through open, which runs a search first. Orders are placed straight on the server with
 * order when a test needs one.
 */
package com.evleren.jiwstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evleren.jiwstore.activities.ActivityAboutUs;
import com.evleren.jiwstore.activities.ActivityAddresses;
import com.evleren.jiwstore.activities.ActivityBasket;
import com.evleren.jiwstore.activities.ActivityCategory;
import com.evleren.jiwstore.activities.ActivityCheckout;
import com.evleren.jiwstore.activities.ActivityMenus;
import com.evleren.jiwstore.activities.ActivityMyFavorites;
import com.evleren.jiwstore.activities.ActivityMyOrders;
import com.evleren.jiwstore.activities.ActivityNewRequest;
import com.evleren.jiwstore.activities.ActivityOrder;
import com.evleren.jiwstore.activities.ActivitySearch;
import com.evleren.jiwstore.activities.ActivityVisitProduct;
import com.evleren.jiwstore.activities.StoreActivity;
import com.evleren.jiwstore.models.BasketModel;
import com.evleren.jiwstore.models.CategoryModel;
import com.evleren.jiwstore.models.ProductModel;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ShopTest extends BackendTestBase {

    private static void frames() {
        // Advances the main looper's clock by 100 ms, running whatever was posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The screen or link the app last started, null when none. */
    private static String started() {
        // Takes and removes the intent, so the next call sees the following start.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Screens are named by their simple class name, with everything up to the last dot
        // removed; link intents, which have no component, give their data string.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName().replaceAll(".*\\.", "") : i.getDataString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }


    private static String toman(int amount) {
        // Groups thousands with commas, so 645000 gives 645,000 followed by the currency word.
        return new DecimalFormat("#,###,###").format(amount) + " تومان";
    }

    private static int count(RecyclerView rcy) {
        // Gives -1 while no adapter is set, so a wait for a count cannot pass on a list that was
        // never loaded.
        return rcy.getAdapter() == null ? -1 : rcy.getAdapter().getItemCount();
    }

    private static View row(Activity a, int rcy, int position) {
        return row((RecyclerView) a.findViewById(rcy), position);
    }

    private static View row(RecyclerView rcy, int position) {
        // A row off screen has no view holder, so the list is scrolled first and the looper run to
        // bind it.
        rcy.scrollToPosition(position);
        frames();
        return rcy.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(Activity a, int id, int times) {
        for (int i = 0; i < times; i++)
            a.findViewById(id).performClick();
    }

    private static ActivityMenus menus() {
        signIn();
        ActivityMenus m = Robolectric.buildActivity(ActivityMenus.class).setup().get();
        ViewGroup menu = m.findViewById(R.id.__menu);
        // One child in the menu container means the home answer has been drawn.
        waitFor(() -> menu.getChildCount() == 1);
        return m;
    }

    private static void search(EditText box, String key) {
        box.setText(key);
        // The search box acts on the keyboard's search action, not on a text change.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Opens the product page of the search result at index, as the search screen does, once loaded. */
    private static ActivityVisitProduct open(String key, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySearch.class).putExtra("search", key);
        ActivitySearch s = Robolectric.buildActivity(ActivitySearch.class, intent).setup().get();
        // Waits until the result at the given index exists.
        waitFor(() -> count(s.findViewById(R.id.rcy)) > index);
        row(s, R.id.rcy, index).performClick();
        return loaded(next(ActivityVisitProduct.class));
    }

    private static ActivityVisitProduct loaded(ActivityVisitProduct p) {
        // The product page hides its shimmer once the product answer has been shown.
        waitFor(() -> !((ShimmerFrameLayout) p.findViewById(R.id.shimmer)).isShimmerVisible());
        return p;
    }

    /** Submits an order for user 7 as the basket screen does; gives its number. */
    private static int order(String product, String count) {
        // optInt gives 0 when the answer has no order number.
        return call("/cloner-api/order-submit", "user_id", "7", "products[0]", product, "counts[0]", count, "colors[0]", "7CLONER").optInt("order");
    }

    @Test
    public void homeTabLoadsMenuAndOpensItsScreens() throws Exception {
        ActivityMenus m = menus();
        ViewGroup menu = m.findViewById(R.id.__menu);
        assertEquals(View.VISIBLE, m.findViewById(R.id.imageSlider).getVisibility());
        // The maximum order limit comes from the home answer and is kept in the CLONER
        // preferences.
        assertEquals(5000000, m.getSharedPreferences("CLONER", 0).getInt("max_limit", 0));

        menu.findViewById(R.id.store).performClick();
        assertEquals("StoreActivity", started());
        menu.findViewById(R.id.wast).performClick();
        assertEquals("ActivityNewRequest", started());
        menu.findViewById(R.id.driver).performClick();
        // This menu item starts nothing and only shows a toast.
        assertEquals(m.getString(R.string.this_section_will_be_activated_soon), ShadowToast.getTextOfLatestToast());

        SwipeRefreshLayout refresh = m.findViewById(R.id.refresh);
        // SwipeRefreshLayout keeps its refresh listener in the private mListener field; reading
        // that field lets the test fire the screen's own refresh code.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        ShimmerFrameLayout shimmer = m.findViewById(R.id.shimmer);
        // The shimmer shows at once, before the answer arrives.
        assertTrue(shimmer.isShimmerVisible());
        waitFor(() -> !shimmer.isShimmerVisible());
        assertEquals(View.VISIBLE, m.findViewById(R.id.home_content).getVisibility());
        // Refreshing replaces the menu rather than adding a second one.
        assertEquals(1, menu.getChildCount());

        search(m.findViewById(R.id.search), "");
        // An empty search starts no screen.
        assertNull(started());
        m.findViewById(R.id.basket_item).performClick();
        assertEquals("ActivityBasket", started());
        m.findViewById(R.id.about_us_item).performClick();
        assertEquals("ActivityAboutUs", started());
        m.findViewById(R.id.developer_item).performClick();
        // The developer item opens a link rather than a screen.
        assertEquals("https://developer.example/", started());
    }

    @Test
    public void storeBuildsSectionsAndPagesProducts() {
        menus().findViewById(R.id.store).performClick();
        StoreActivity s = next(StoreActivity.class);
        ViewGroup menu = s.findViewById(R.id.__menu);
        // Two children are expected: a product section and a category list.
        waitFor(() -> menu.getChildCount() == 2);
        View section = menu.getChildAt(0);
        assertEquals("پیشنهاد ویژه", text(section, R.id.title));
        RecyclerView products = section.findViewById(R.id.rcy);
        // Scrolling toward the end makes the section fetch its next page, which raises the count
        // to 6.
        products.scrollToPosition(3);
        waitFor(() -> count(products) == 6);
        assertEquals("کیف دستی چرم طبیعی", text(row(products, 5), R.id.title));

        RecyclerView categories = (RecyclerView) menu.getChildAt(1);
        assertEquals(4, count(categories));
        assertEquals("پوشاک زنانه", text(row(categories, 1), R.id.category_title));
        row(categories, 0).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(ActivityCategory.class.getName(), i.getComponent().getClassName());
        // The first category carries term id 11 in its intent.
        assertEquals(11, ((CategoryModel) i.getSerializableExtra("category")).getTerm_id());
        s.findViewById(R.id.search).performClick();
        assertEquals("ActivitySearch", started());
    }

    @Test
    public void searchListsMatchesForBothKeysAndOpensProduct() {
        ActivityMenus m = menus();
        search(m.findViewById(R.id.search), "مردانه");
        ActivitySearch s = next(ActivitySearch.class);
        RecyclerView rcy = s.findViewById(R.id.rcy);
        // The key typed in the home search box is passed on, and it has three matches.
        waitFor(() -> count(rcy) == 3);
        // A new search on the search screen replaces the list, and the title shows the new key.
        search(s.findViewById(R.id.search), "چرم");
        waitFor(() -> count(rcy) == 1);
        assertEquals("چرم", text(s, R.id.title));
        row(rcy, 0).performClick();
        ActivityVisitProduct p = next(ActivityVisitProduct.class);
        // The product is passed to its page as a serializable extra.
        assertEquals(506, ((ProductModel) p.getIntent().getSerializableExtra("product")).getId());
    }

    @Test
    public void categoryShowsChildCategoriesAndPagesItsProducts() throws Exception {
        signIn();
        CategoryModel clothing = new CategoryModel(new JSONObject("{\"term_id\":10,\"name\":\"پوشاک\"}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCategory.class).putExtra("category", clothing);
        ActivityCategory c = Robolectric.buildActivity(ActivityCategory.class, intent).setup().get();
        assertEquals("پوشاک", text(c, R.id.title));
        RecyclerView children = c.findViewById(R.id.categories_rcy);
        // Child categories load first, and each child row carries its own product list, three for
        // the first child.
        waitFor(() -> count(children) == 2);
        View men = row(children, 0);
        assertEquals("پوشاک مردانه", text(men, R.id.title));
        assertEquals(3, count(men.findViewById(R.id.rcy)));

        RecyclerView grid = c.findViewById(R.id.products);
        // Both conditions are needed: the grid holds its products and the spinner is hidden, so no
        // page is still loading.
        waitFor(() -> count(grid) == 6 && c.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        frames();
        // The count is still 6 after the looper runs, so laying out the grid did not fetch another
        // page.
        assertEquals(6, count(grid));
        row(grid, 4).performClick();
        assertEquals("ActivityVisitProduct", started());
    }

    @Test
    public void productPageShowsVariantsBreadcrumbAndRelated() throws Exception {
        signIn();
        // A product with price 0 and an empty variant list still shows the price and basket panels
        // once loaded.
        ProductModel unpriced = new ProductModel(new JSONObject("{\"product_id\":501,\"product_price\":0}"));
        unpriced.setProducts(new ArrayList<>());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVisitProduct.class).putExtra("product", unpriced);
        ActivityVisitProduct first = loaded(Robolectric.buildActivity(ActivityVisitProduct.class, intent).setup().get());
        assertEquals(View.VISIBLE, first.findViewById(R.id.price_content).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.add_basket_content).getVisibility());

        ActivityVisitProduct p = open("تی شرت", 0);
        // The first variant's colour is appended to the title.
        assertEquals("تی شرت نخی مردانه - قرمز", text(p, R.id.title1));
        assertEquals(toman(180000), text(p, R.id.price));
        WebView web = p.findViewById(R.id.web_view);
        // The description is loaded into the WebView as data with a base URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("نخ پنبه"));
        assertEquals(1, count(p.findViewById(R.id.brands_rcy)));
        assertEquals("پوشاک مردانه", ((TextView) ((ViewGroup) p.findViewById(R.id.categories_list)).getChildAt(0)).getText().toString());
        ViewGroup route = p.findViewById(R.id.__route);
        // The breadcrumb row has five children, and child 2 below opens category 10.
        assertEquals(5, route.getChildCount());

        // Choosing the second colour switches the title and price to that variant.
        row(p, R.id._rcyColor, 1).performClick();
        assertEquals("تی شرت نخی مردانه - آبی", text(p, R.id.title1));
        assertEquals(toman(195000), text(p, R.id.price));
        click(p, R.id.add_to_basket, 1);
        assertEquals("1", text(p, R.id.tv));
        // Four presses stop at 3 because the counter does not go past the variant's stock.
        click(p, R.id.add, 4);
        assertEquals("3", text(p, R.id.tv));
        click(p, R.id.min, 1);
        assertEquals("2", text(p, R.id.tv));

        route.getChildAt(2).performClick();
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(10, ((CategoryModel) i.getSerializableExtra("category")).getTerm_id());
        ((ViewGroup) p.findViewById(R.id.tags_list)).getChildAt(0).performClick();
        assertEquals("ActivityCategory", started());

        RecyclerView related = p.findViewById(R.id.products);
        assertEquals(2, count(related));
        row(related, 1).performClick();
        ActivityVisitProduct sale = loaded(next(ActivityVisitProduct.class));
        // 299,000 is shown as the price and 380,000 as the old price; the 81,000 difference is
        // about 21.3% of 380,000 and is shown as -22%.
        assertEquals(toman(299000), text(sale, R.id.price));
        assertEquals(toman(380000), text(sale, R.id.sale));
        assertEquals("-22%", text(sale, R.id.__percent));
    }

    @Test
    public void productCounterKeepsWithinStock() {
        signIn();
        ActivityVisitProduct p = open("مانتو", 0);
        click(p, R.id.add_to_basket, 1);
        // Starting from 1, five presses stop at 4 for this product.
        click(p, R.id.add, 5);
        assertEquals("4", text(p, R.id.tv));
        click(p, R.id.min, 5);
        // Five presses down stop at 1, so the counter does not reach 0 here.
        assertEquals("1", text(p, R.id.tv));
        click(p, R.id.add, 2);
        // Reopening the page shows the 3 kept in the basket, and the count panel stays visible.
        p = open("مانتو", 0);
        assertEquals("3", text(p, R.id.tv));
        assertEquals(View.VISIBLE, p.findViewById(R.id.pnl_count).getVisibility());
        click(p, R.id.add_to_basket, 1);
        // Once the product is in the basket, the same button opens the basket instead.
        assertEquals("ActivityBasket", started());

        p = open("کیف", 0);
        click(p, R.id.add_to_basket, 1);
        click(p, R.id.add, 9);
        // Nine presses from 1 reach 10 without hitting any limit.
        assertEquals("10", text(p, R.id.tv));

        p = open("شال", 0);
        // An out-of-stock result cannot be added and shows no counter.
        assertFalse(p.findViewById(R.id.add_to_basket).isEnabled());
        assertEquals(View.GONE, p.findViewById(R.id.pnl_count).getVisibility());
    }

    @Test
    public void heartBookmarksProductShownInFavorites() {
        ActivityMenus m = menus();
        search(m.findViewById(R.id.search), "جین");
        ActivitySearch s = next(ActivitySearch.class);
        waitFor(() -> count(s.findViewById(R.id.rcy)) == 1);
        ImageView heart = row(s, R.id.rcy, 0).findViewById(R.id.bookmark);
        heart.performClick();
        // The row's heart switches to the filled icon.
        assertEquals(R.drawable.ic_baseline_favorite_24, shadowOf(heart.getDrawable()).getCreatedFromResId());

        m.findViewById(R.id.tab_profile).performClick();
        // The profile tab needs a looper pass before its items can be clicked.
        frames();
        m.findViewById(R.id.my_favorites).performClick();
        ActivityMyFavorites f = next(ActivityMyFavorites.class);
        View tile = row(f, R.id.rcy, 0);
        assertEquals("شلوار جین مردانه", text(tile, R.id.title));
        ImageView favHeart = tile.findViewById(R.id.bookmark);
        favHeart.performClick();
        // Removing the bookmark from favorites switches the heart to the outline icon.
        assertEquals(R.drawable.ic_baseline_favorite_border_24, shadowOf(favHeart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void basketChangesCountsRemovesRowsAndSubmitsOrder() {
        ActivityMenus m = menus();
        m.findViewById(R.id.basket_item).performClick();
        ActivityBasket empty = next(ActivityBasket.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
        // An empty basket shows only the empty view.
        assertEquals(View.GONE, empty.findViewById(R.id.basket).getVisibility());

        click(open("جین", 0), R.id.add_to_basket, 1);
        ActivityVisitProduct shirt = open("تی شرت", 0);
        // Picks the shirt's second colour, at 195,000.
        row(shirt, R.id._rcyColor, 1).performClick();
        click(shirt, R.id.add_to_basket, 1);
        m.findViewById(R.id.basket_item).performClick();
        ActivityBasket b = next(ActivityBasket.class);
        // Jeans at 450,000 plus the blue shirt at 195,000 gives 645,000.
        assertEquals(toman(645000), text(b, R.id.total));
        View blue = row(b, R.id.rcy, 1);
        blue.performClick();
        // Tapping a basket row opens that variant's page showing its basket count.
        ActivityVisitProduct variant = loaded(next(ActivityVisitProduct.class));
        assertEquals(toman(195000), text(variant, R.id.price));
        assertEquals("1", text(variant, R.id.tv));
        for (int i = 0; i < 3; i++)
            blue.findViewById(R.id.add).performClick();
        // Three presses from 1 stop at 3, the variant's stock, and the price line shows the
        // multiplier.
        assertEquals("3", text(blue, R.id.tv));
        assertEquals(toman(195000) + " x3", text(blue, R.id.price));
        blue.findViewById(R.id.min).performClick();
        ((ViewGroup) b.findViewById(R.id.totalMin).getParent()).getChildAt(0).performClick();
        // After the min press and the click on the first view beside totalMin, the total is
        // 450,000 + 2 × 195,000 = 840,000.
        assertEquals(toman(450000 + 2 * 195000), text(b, R.id.total));
        View remove = row(b, R.id.rcy, 0).findViewById(R.id.remove_basket);
        remove.performClick();
        remove.performClick();
        // Clicking the same button twice still leaves one row.
        assertEquals(1, count(b.findViewById(R.id.rcy)));
        // Only the two blue shirts remain: 2 × 195,000 = 390,000.
        assertEquals(toman(390000), text(b, R.id.totalMin));

        ((EditText) b.findViewById(R.id.customer_note)).setText("قبل از ارسال تماس بگیرید");
        b.findViewById(R.id.next2).performClick();
        waitFor(b::isFinishing);
        Intent i = shadowOf(b).getNextStartedActivity();
        assertEquals(ActivityCheckout.class.getName(), i.getComponent().getClassName());
        // On a fresh server this is the first order, number 1, priced at the basket total.
        assertEquals(1, i.getIntExtra("order_id", 0));
        assertEquals(390000, i.getIntExtra("price", 0));
    }

    @Test
    public void basketTotalOutsideLimitsHidesOrdering() {
        ActivityMenus m = menus();
        // Sets the minimum locally, while the maximum of 5,000,000 comes from the home answer.
        m.getSharedPreferences("CLONER", 0).edit().putInt("min_limit", 1000000).apply();
        ActivityVisitProduct bag = open("کیف", 0);
        click(bag, R.id.add_to_basket, 1);
        // Each press of the product page's basket button opens a new basket screen that reads the
        // current count.
        bag.findViewById(R.id.basket).performClick();
        ActivityBasket b = next(ActivityBasket.class);
        // One bag is below the minimum, so ordering is hidden and the limit message is shown.
        assertEquals("حداقل مبلغ خرید " + toman(1000000) + " است.", text(b, R.id.limit_title));
        assertEquals(View.GONE, b.findViewById(R.id.next2).getVisibility());

        click(bag, R.id.add, 1);
        bag.findViewById(R.id.basket).performClick();
        b = next(ActivityBasket.class);
        // Two bags reach the minimum, so the message goes away and the order button returns.
        assertEquals(View.GONE, b.findViewById(R.id.limit_title).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.next2).getVisibility());

        click(bag, R.id.add, 4);
        bag.findViewById(R.id.basket).performClick();
        b = next(ActivityBasket.class);
        // Six bags pass the 5,000,000 maximum, and the note field is hidden as well.
        assertEquals("حداکثر مبلغ خرید " + toman(5000000) + " است.", text(b, R.id.limit_title));
        assertEquals(View.GONE, b.findViewById(R.id.customer_note).getVisibility());
    }

    @Test
    public void checkoutTakesAddressAndPaysByBankOrOnDelivery() throws Exception {
        signIn();
        // Two of product 502 at 450,000 each make the 900,000 order passed below.
        int id = order("502", "2");
        BasketModel basket = BasketModel.getInstance(RuntimeEnvironment.getApplication());
        ProductModel bag = new ProductModel(new JSONObject("{\"product_id\":502,\"product_title\":\"x\",\"product_price\":450000,\"product_exists\":true}"));
        // The basket holds a row so the test can see it emptied after payment.
        basket.addToBasket(bag);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCheckout.class).putExtra("order_id", id)
                .putExtra("price", 900000).putExtra("gift_price", 0).putExtra("gift_code", "");
        ActivityCheckout c = Robolectric.buildActivity(ActivityCheckout.class, intent).setup().get();
        assertEquals("#" + id, text(c, R.id.order_id));
        assertEquals(toman(900000), text(c, R.id.price));
        RadioGroup gateways = c.findViewById(R.id.gatewaysList);
        waitFor(() -> gateways.getChildCount() == 2);
        // The first gateway, the bank, is checked by default.
        assertEquals("درگاه بانکی", text(c, gateways.getCheckedRadioButtonId()));

        c.findViewById(R.id.address).performClick();
        // Peeked, not taken, so the request can be answered with receiveResult below.
        Intent request = shadowOf(c).peekNextStartedActivityForResult().intent;
        ActivityAddresses a = next(ActivityAddresses.class);
        waitFor(() -> count(a.findViewById(R.id.rcy)) == 2);
        a.onBackPressed();
        // Going back from the address list still sends a result, and that result fills the
        // checkout address.
        shadowOf(c).receiveResult(request, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertEquals("تهران، خیابان ولیعصر، کوچه نیلوفر، پلاک ۱۲", text(c, R.id.address));

        View pay = c.findViewById(R.id.btn_pay);
        pay.performClick();
        waitFor(pay::isEnabled);
        // Bank payment opens the server's pay link for this order and empties the basket.
        assertEquals(server.url() + "/pay/order-" + id, started());
        assertEquals(View.VISIBLE, Robolectric.setupActivity(ActivityBasket.class).findViewById(R.id.empty).getVisibility());
        basket.addToBasket(bag);
        // The second gateway pays on delivery: the screen closes with a toast and the basket is
        // emptied again.
        gateways.getChildAt(1).performClick();
        pay.performClick();
        waitFor(c::isFinishing);
        assertEquals("سفارش ثبت شد؛ پرداخت هنگام تحویل", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, Robolectric.setupActivity(ActivityBasket.class).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void ordersListOpensOrderWithItsProducts() {
        ActivityMenus m = menus();
        order("509", "1");
        // This order is placed second, so it is the newest one and is listed first.
        int id = order("502", "2");
        m.findViewById(R.id.tab_profile).performClick();
        frames();
        m.findViewById(R.id.orders).performClick();
        ActivityMyOrders list = next(ActivityMyOrders.class);
        waitFor(() -> count(list.findViewById(R.id.rcy)) == 2);
        View newest = row(list, R.id.rcy, 0);
        assertEquals("#" + id, text(newest, R.id.reference_code));
        // A new order is awaiting payment.
        assertEquals("در انتظار پرداخت", text(newest, R.id.status));
        newest.performClick();
        ActivityOrder o = next(ActivityOrder.class);
        assertEquals("#" + id, text(o, R.id.reference_code));
        assertEquals(toman(900000), text(o, R.id.price));
        assertFalse(text(o, R.id.date).isEmpty());
        View item = row(o, R.id.rcy, 0);
        assertEquals("شلوار جین مردانه", text(item, R.id.title));
        // The order screen shows the item price with its count as " x 2", unlike the basket's
        // "x3".
        assertEquals(toman(450000) + " x 2", text(item, R.id.price));
    }

    @Test
    public void failedRequestsShowTheirMessage() throws Exception {
        signIn();
        // Id 999 is not a product on the server, so submitting fails with the server's message.
        ProductModel gone = new ProductModel(new JSONObject("{\"product_id\":999,\"product_title\":\"x\",\"product_price\":50000,\"product_exists\":true}"));
        BasketModel.getInstance(RuntimeEnvironment.getApplication()).addToBasket(gone);
        ActivityBasket b = Robolectric.buildActivity(ActivityBasket.class).setup().get();
        View submit = b.findViewById(R.id.next2);
        submit.performClick();
        // The button is enabled again once the answer arrives, whether it succeeded or failed.
        waitFor(submit::isEnabled);
        assertEquals("محصول یافت نشد", ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());

        // With the server stopped, the same submit fails at the network level.
        server.stop();
        submit.performClick();
        waitFor(submit::isEnabled);
        String offline = b.getString(R.string.check_internet_connection);
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        // A new home screen also shows the offline toast and keeps its content hidden.
        ActivityMenus m = Robolectric.buildActivity(ActivityMenus.class).setup().get();
        waitFor(() -> m.findViewById(R.id.shimmer).getVisibility() == View.GONE);
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, m.findViewById(R.id.home_content).getVisibility());
    }
}
