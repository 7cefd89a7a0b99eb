/*
 * Exercises BasketModel and BookmarkModel directly on the app's own storage, with products built
 * from literal JSON rather than fetched. Each test steps the models through adding, updating,
 * removing and totalling, and checks counts and sums after each step; one test checks the order
 * fields a basket produces for sending. No server is started, and the only shared state is the
 * Robolectric application context the models are opened with.
 */
package com.evleren.jiwstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evleren.jiwstore.models.BasketModel;
import com.evleren.jiwstore.models.BookmarkModel;
import com.evleren.jiwstore.models.ProductModel;
import com.evleren.jiwstore.models.UserModel;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The basket's and the bookmarks' rules on their real databases.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    /**
     * Every getInstance call in a test gets this same context, so a second instance reads what the
     * first one wrote, as the size check on a fresh instance shows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parsed with org.json, which accepts the unquoted keys and single-quoted strings used in the
     * literals below.
     */
    private static ProductModel product(String json) throws Exception {
        return new ProductModel(new JSONObject(json));
    }

    @Test
    public void basketAddsCountsUpdatesRemovesAndTotals() throws Exception {
        BasketModel basket = BasketModel.getInstance(context);
        ProductModel shirt = product("{product_id:1,product_title:'Shirt',product_price:15000,product_inventory:5,product_exists:true}");
        ProductModel cup = product("{product_id:2,product_title:'Cup',product_price:3000,product_inventory:0,product_exists:true}");
        ProductModel gone = product("{product_id:3,product_title:'Gone',product_price:9000,product_inventory:0,product_exists:false}");

        basket.addToBasket(shirt);
        shirt.setCount(2);
        basket.updateBasket(shirt);
        // The count of 2 comes from the product's own count field, stored by updateBasket.
        assertEquals(2, basket.getProductBasketCount(shirt));
        // adding again starts over at one
        basket.addToBasket(shirt);
        assertEquals(1, basket.getProductBasketCount(shirt));
        shirt.setCount(0);
        basket.updateBasket(shirt);
        // An update to zero leaves the stored count at one.
        assertEquals(1, basket.getProductBasketCount(shirt));

        shirt.setCount(2);
        basket.updateBasket(shirt);
        basket.addToBasket(cup);
        basket.addToBasket(gone);
        // A product marked as not existing is never stored, so its count reads 0 and it is not
        // counted in the size below.
        assertEquals(0, basket.getProductBasketCount(gone));
        assertEquals(2, BasketModel.getInstance(context).get_size());
        // The total sums price times count: 2 × 15000 for the shirt plus 1 × 3000 for the cup
        // gives 33000, and the cup's zero inventory does not keep it out.
        assertEquals(2 * 15000 + 3000, basket.getTotal());

        basket.removeAtBasket(shirt);
        // Removing the shirt leaves only the cup, so both size and total drop to the cup's row.
        assertEquals(1, basket.get_size());
        assertEquals(3000, basket.getTotal());

        // the same variant named with another colour updates its row
        basket.addToBasket(product("{product_id:4,product_title:'Hat',product_price:5000,product_inventory:5,product_exists:true,product_color:[{name:'Red'}]}"));
        // The size of 2 checked below (cup and hat) shows that no second row was made for the blue
        // name.
        ProductModel blueHat = product("{product_id:4,product_title:'Hat',product_price:5000,product_inventory:5,product_exists:true,product_color:[{name:'Blue'}]}");
        blueHat.setCount(3);
        basket.updateBasket(blueHat);
        assertEquals(3, basket.getProductBasketCount(blueHat));
        assertEquals(2, basket.get_size());
    }

    @Test
    public void galleryEndsWithTheThumbnailOnce() throws Exception {
        ProductModel shoe = product("{product_id:1,product_thumbnail:'t.jpg',product_gallery:['g.jpg']}");
        // The first call is made only so that the assertion sees a second call; the thumbnail must
        // still appear just once, after the gallery image.
        shoe.getGallery();
        assertEquals(Arrays.asList("g.jpg", "t.jpg"), shoe.getGallery());
    }

    @Test
    public void orderFieldsNameTheChosenVariantAndItsColour() throws Exception {
        // Stores user 7 so that getHashMap can fill user_id.
        UserModel.getInstance(context, new JSONObject("{ID:7}")).APPLY();
        BasketModel basket = BasketModel.getInstance(context);
        // A zero-priced parent whose first child does not exist and whose second child does: the
        // fields and the total must use the second child, 602 at 195000 in Blue.
        ProductModel shoe = product("{product_id:501,product_title:'Shoe',product_price:0,product_children:["
                + "{product_id:601,product_price:180000,product_inventory:5,product_exists:false,product_color:[{name:'Red'}]},"
                + "{product_id:602,product_price:195000,product_inventory:3,product_exists:true,product_color:[{name:'Blue'}]}]}");
        ProductModel cup = product("{product_id:2,product_title:'Cup',product_price:3000,product_inventory:4,product_exists:true}");
        basket.addToBasket(shoe);
        basket.addToBasket(cup);
        cup.setCount(3);
        basket.updateBasket(cup);
        basket.setNote("ring first");

        HashMap<String, String> fields = basket.getHashMap();
        assertEquals("7", fields.get("user_id"));
        assertEquals("ring first", fields.get("customer_note"));
        assertEquals("602", fields.get("products[0]"));
        assertEquals("Blue", fields.get("colors[0]"));
        // A count of 1 is what addToBasket sets for the shoe, which is never updated.
        assertEquals("1", fields.get("counts[0]"));
        assertEquals("2", fields.get("products[1]"));
        // The cup has no colour list, and this is the value expected for such a row.
        assertEquals("7CLONER", fields.get("colors[1]"));
        assertEquals("3", fields.get("counts[1]"));
        // 195000 for the chosen variant plus 3 × 3000 for the cups gives 204000.
        assertEquals(195000 + 3 * 3000, basket.getTotal());
    }

    @Test
    public void bookmarkToggles() throws Exception {
        ProductModel cup = product("{product_id:2,product_title:'Cup',product_description:'',product_short_description:'',product_price:3000,product_exists:true}");
        BookmarkModel bookmarks = BookmarkModel.getInstance(context);

        // The toggle answers 1 when it adds the bookmark and 0 when it removes it.
        assertEquals(1, bookmarks.toggleBookmark(cup));
        assertTrue(BookmarkModel.getInstance(context).hasBookmark(2));
        // The stored bookmark keeps the product's title and price.
        assertEquals("Cup", bookmarks.getBookmarks().get(0).getTitle());
        assertEquals(3000, bookmarks.getBookmarks().get(0).getPrice());

        assertEquals(0, bookmarks.toggleBookmark(cup));
        assertFalse(bookmarks.hasBookmark(2));
        // After the second toggle the product is gone from both the lookup by id and the list.
        assertTrue(bookmarks.getBookmarks().isEmpty());
    }
}
