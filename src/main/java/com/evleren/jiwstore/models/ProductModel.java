/*
 * Holds one store product or variant, built either empty or from a server JSON object, and shared
 * by the basket and bookmark stores. The JSON constructor reads scalar fields through helpers that
 * fall back to 0 or an empty string, and parses each list in its own try so a bad section keeps
 * its defaults. It recurses into product_children, selects the first child that exists, and
 * finally calls apply(), which copies that variant's prices, color, inventory and stock flag onto
 * the parent. get_selected_product and getChildrenForColors read the children the same way, and
 * the title, description and gallery getters derive their results rather than return the stored
 * field unchanged.
 */
package com.evleren.jiwstore.models;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product or variant from the server; children hold variants and selectedProduct is the id of the
 * chosen one, 0 when none.
 */
public class ProductModel implements Serializable {
    private int id;
    /**
     * Starts at 1 in the empty constructor, but the JSON constructor overwrites it, with 0 when
     * product_count is missing.
     */
    private int count;
    private String title;
    private String description;
    private String short_description;
    /**
     * An empty string means no color; getTitle and the basket's request builder test for that.
     */
    private String color;
    private String thumbnail;
    private int product_inventory;
    private List<String> gallery;
    private int price;
    private int salePrice;
    private int regularPrice;
    private String productIconDescription;
    
    /**
     * Set from the last entry of product_color; null when that array is absent or empty.
     */
    private CategoryModel colorModel;
    private List<CategoryModel> categories;
    private List<CategoryModel> tags;
    private List<CategoryModel> brands;
    /**
     * Color terms from product_colors; getChildrenForColors expands uncolored children across
     * these.
     */
    private List<CategoryModel> colors;
    private List<ProductModel> children;
    /**
     * False unless product_exists is read as true. It decides which child can be selected, and
     * whether addToBasket accepts a product with zero inventory.
     */
    private boolean exists;

    private int selectedProduct;

    private CategoryModel path;

    private boolean haveRedPoint = false;

    public ProductModel() {
        count = 1;
        color = "";
        gallery = new ArrayList<>();
        categories = new ArrayList<>();
        tags = new ArrayList<>();
        brands = new ArrayList<>();
        colors = new ArrayList<>();
        children = new ArrayList<>();
    }

    public boolean isHaveRedPoint() {
        return haveRedPoint;
    }

    public void setHaveRedPoint(boolean haveRedPoint) {
        this.haveRedPoint = haveRedPoint;
    }

    public ProductModel(JSONObject j) {
        // start from the same defaults as an empty product
        this();
        // Any exception not caught by an inner block is swallowed at the end, keeping the fields
        // set up to that point.
        try {
            // The helpers catch their own exceptions, so these scalar reads always run; a missing
            // key yields 0 or an empty string.
            setId(get_int(j, "product_id"));
            setCount(get_int(j, "product_count"));
            setPrice(get_int(j, "product_price"));

            setProduct_inventory(get_int(j, "product_inventory"));
            setSalePrice(get_int(j, "product_sale_price"));
            setRegularPrice(get_int(j, "product_regular_price"));

            setTitle(get_string(j, "product_title"));
            setDescription(get_string(j, "product_description"));
            setShort_description(get_string(j, "product_short_description"));
            setThumbnail(get_string(j, "product_thumbnail"));

            setProductIconDescription(get_string(j, "product_icon_description"));

            try {
                JSONArray j_children = j.getJSONArray("product_children");
                for (int i = 0; i < j_children.length(); i++) {
                    // Each child is parsed by this same constructor, so a child with its own
                    // children gets its own selection and apply().
                    ProductModel productModel = new ProductModel(j_children.getJSONObject(i));

                    // Picks the first child that exists. For children A (not in stock), B and C
                    // (both existing), A is skipped, B is chosen at i=1, and at C the selection
                    // stays B because one is already set; with no existing child it stays 0.
                    if (i == 0 || getSelectedProduct() <= 0) {
                        if (productModel.isExists())
                            setSelectedProduct(productModel.getId());
                    }

                    children.add(productModel);
                }
            } catch (Exception ignored) {
            }

            try {
                JSONArray j_color = j.getJSONArray("product_color");
                for (int i = 0; i < j_color.length(); i++) {
                    // Each entry replaces the previous one, so only the last element's model
                    // remains.
                    colorModel = new CategoryModel(j_color.getJSONObject(i));
                }
            } catch (Exception ignored) {
            }


            try {
                CategoryModel categoryModel = new CategoryModel(j.getJSONObject("product_path"));
                setPath(categoryModel);
            } catch (Exception ignored) {
            }

            try {
                List<String> gallery = new ArrayList<>();
                // The list is built aside and set only after every entry reads, so a bad entry
                // keeps the default empty gallery.
                JSONArray j_gallery = j.getJSONArray("product_gallery");
                for (int i = 0; i < j_gallery.length(); i++)
                    gallery.add(j_gallery.getString(i));
                setGallery(gallery);
            } catch (Exception ignored) {
            }

            try {
                setExists(j.getBoolean("product_exists"));
            } catch (Exception ignored) {
            }

            try {
                JSONArray j_colors = j.getJSONArray("product_colors");
                // The default list is cleared only once the array is found, and entries are added
                // straight to the field. A malformed entry midway therefore keeps the entries
                // parsed before it; the same holds for categories, tags and brands.
                colors.clear();

                for (int i = 0; i < j_colors.length(); i++) {
                    JSONObject j_color = j_colors.getJSONObject(i);

                    CategoryModel color = new CategoryModel();

                    color.setTerm_id(j_color.getInt("term_id"));
                    color.setName(j_color.getString("name"));
                    color.setSlug(j_color.getString("slug"));
                    color.setTaxonomy(j_color.getString("taxonomy"));
                    color.setDescription(j_color.getString("description"));
                    color.setCount(j_color.getInt("count"));
                    // Only color terms read the extra color value, and only brands read
                    // brand_image_url below.
                    color.setColor(j_color.getString("color"));

                    colors.add(color);
                }
            } catch (Exception ignored) {
            }

            try {
                JSONArray j_categories = j.getJSONArray("product_categories");
                categories.clear();

                for (int i = 0; i < j_categories.length(); i++) {
                    JSONObject j_category = j_categories.getJSONObject(i);

                    CategoryModel category = new CategoryModel();

                    category.setTerm_id(j_category.getInt("term_id"));
                    category.setName(j_category.getString("name"));
                    category.setSlug(j_category.getString("slug"));
                    category.setTaxonomy(j_category.getString("taxonomy"));
                    category.setDescription(j_category.getString("description"));
                    category.setCount(j_category.getInt("count"));

                    categories.add(category);
                }
            } catch (Exception ignored) {
            }

            try {
                JSONArray j_tags = j.getJSONArray("product_tags");
                tags.clear();

                for (int i = 0; i < j_tags.length(); i++) {
                    JSONObject j_tag = j_tags.getJSONObject(i);

                    CategoryModel tag = new CategoryModel();

                    tag.setTerm_id(j_tag.getInt("term_id"));
                    tag.setName(j_tag.getString("name"));
                    tag.setSlug(j_tag.getString("slug"));
                    tag.setTaxonomy(j_tag.getString("taxonomy"));
                    tag.setDescription(j_tag.getString("description"));
                    tag.setCount(j_tag.getInt("count"));

                    tags.add(tag);
                }
            } catch (Exception ignored) {
            }

            try {
                JSONArray j_brands = j.getJSONArray("product_brands");
                brands.clear();

                for (int i = 0; i < j_brands.length(); i++) {
                    JSONObject j_brand = j_brands.getJSONObject(i);

                    CategoryModel brand = new CategoryModel();

                    brand.setTerm_id(j_brand.getInt("term_id"));
                    brand.setName(j_brand.getString("name"));
                    brand.setSlug(j_brand.getString("slug"));
                    brand.setTaxonomy(j_brand.getString("taxonomy"));
                    brand.setDescription(j_brand.getString("description"));
                    brand.setCount(j_brand.getInt("count"));

                    brand.setImage_url(j_brand.getString("brand_image_url"));

                    brands.add(brand);
                }
            } catch (Exception ignored) {
            }


            // The single-color name replaces the empty default, before apply() may replace it
            // again with the selected variant's color.
            if (getColorModel() != null) setColor(colorModel.getName());



            apply();
        } catch (Exception e) {

        }
    }

    /**
     * When selectedProduct matches a child's id, that child's sale, regular and current price,
     * color, inventory and stock flag overwrite this object's. With no selection or no match,
     * nothing changes; the basket and bookmark loaders call it on objects with no children, where
     * it changes nothing.
     */
    public void apply() {
        if (getSelectedProduct() > 0)
            for (ProductModel p : getChildren())
                if (p.getId() == getSelectedProduct()) {
                    setSalePrice(p.getSalePrice());
                    setRegularPrice(p.getRegularPrice());
                    setPrice(p.getPrice());
                    setColor(p.getColor());

                    setProduct_inventory(p.getProduct_inventory());
                    setExists(p.isExists());
                    setSelectedProduct(p.getId());
                }
    }

    /**
     * Returns the matching child, or this object itself when no variant is selected or none
     * matches the id.
     */
    public ProductModel get_selected_product() {
        if (getSelectedProduct() > 0)
            for (ProductModel p : getChildren())
                if (p.getId() == getSelectedProduct())
                    return p;
        return this;
    }

    public int getSelectedProduct() {
        return selectedProduct;
    }

    public void setSelectedProduct(int selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    /**
     * Gives an empty string when the key is missing or cannot be read as a string.
     */
    private String get_string(JSONObject j, String key) {
        try {
            return j.getString(key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Gives 0 when the key is missing or cannot be read as an int.
     */
    private int get_int(JSONObject j, String key) {
        try {
            return j.getInt(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setPath(CategoryModel path) {
        this.path = path;
    }

    public CategoryModel getPath() {
        return path;
    }

    public List<CategoryModel> getColors() {
        return colors;
    }

    public void setColorModel(CategoryModel colorModel) {
        this.colorModel = colorModel;
    }

    public List<ProductModel> getChildren() {
        return children;
    }

    /**
     * Children with their own color model are kept as is; each other child stands for every color
     * of this product and is expanded into one copy per color.
     */
    public List<ProductModel> getChildrenForColors() {
        // Copies share the child's lists by reference, including gallery and children, and take
        // the raw title field, so the copy's getTitle adds the color suffix only once. With two
        // children, one carrying a color model, and three colors on this product, the result has 1
        // + 3 = 4 entries; with no colors, uncolored children drop out.
        List<ProductModel> children = new ArrayList<>();

        for (ProductModel p : getChildren())
            if (p.getColorModel() != null)
                children.add(p);
            else
                for (CategoryModel color : getColors()) {
                    ProductModel productModel = new ProductModel();

                    productModel.setId(p.getId());
                    productModel.setSelectedProduct(p.getSelectedProduct());
                    productModel.setCount(p.getCount());
                    productModel.setTitle(p.title);
                    productModel.setDescription(p.getDescription());
                    productModel.setShort_description(p.getShort_description());
                    productModel.setThumbnail(p.getThumbnail());
                    productModel.setColor(p.getColor());
                    productModel.setGallery(p.getGallery());
                    productModel.setExists(p.isExists());

                    productModel.setPrice(p.getPrice());
                    productModel.setProduct_inventory(p.getProduct_inventory());
                    productModel.setSalePrice(p.getSalePrice());
                    productModel.setRegularPrice(p.getRegularPrice());
                    productModel.setProductIconDescription(p.getProductIconDescription());

                    productModel.setCategories(p.getCategories());
                    productModel.setTags(p.getTags());
                    productModel.setBrands(p.getBrands());
                    productModel.setColors(p.getColors());
                    productModel.setChildren(p.getChildren());

                    // Only the color model differs between the copies of one child; the color
                    // string stays the child's.
                    productModel.setColorModel(color);

                    productModel.setPath(p.getPath());

                    productModel.setProducts(p.getProducts());

                    children.add(productModel);
                }

        return children;
    }

    public void setCategories(List<CategoryModel> categories) {
        this.categories = categories;
    }

    public void setTags(List<CategoryModel> tags) {
        this.tags = tags;
    }

    public void setBrands(List<CategoryModel> brands) {
        this.brands = brands;
    }

    public void setColors(List<CategoryModel> colors) {
        this.colors = colors;
    }

    public void setChildren(List<ProductModel> children) {
        this.children = children;
    }

    public CategoryModel getColorModel() {
        return colorModel;
    }

    public List<CategoryModel> getCategories() {
        return categories;
    }

    public List<CategoryModel> getTags() {
        return tags;
    }

    public List<CategoryModel> getBrands() {
        return brands;
    }

    public boolean isOnSale() {
        // On sale only when a positive sale price lies below the regular price; a sale price of 0
        // means none.
        return getSalePrice() > 0 && getSalePrice() < getRegularPrice();
    }

    public int getSalePercentage() {
        // Gives the discount as a negative whole percent, truncated by integer division: a sale
        // price of 750 on a regular 1000 gives 75 - 100 = -25, and 333 on 1000 gives 33 - 100 =
        // -67. A regular price of 0 makes the division throw ArithmeticException; isOnSale() being
        // true guarantees a regular price above zero.
        return ((100 * getSalePrice()) / getRegularPrice()) - 100;
    }

    public int getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(int salePrice) {
        this.salePrice = salePrice;
    }

    public int getRegularPrice() {
        return regularPrice;
    }

    public void setRegularPrice(int regularPrice) {
        this.regularPrice = regularPrice;
    }

    public String getProductIconDescription() {
        return productIconDescription;
    }

    public void setProductIconDescription(String productIconDescription) {
        this.productIconDescription = productIconDescription;
    }

    public int getProduct_inventory() {
        return product_inventory;
    }

    public void setProduct_inventory(int product_inventory) {
        this.product_inventory = product_inventory;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTitle() {
        // Appends the color after a dash when one is set: title Shirt with color Red reads Shirt -
        // Red, and the raw title field stays unchanged.
        return title + (getColor().isEmpty() ? "" : " - " + getColor());
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        // Replaces each font-family occurrence with another fixed token on every call. The
        // description must be set first; the JSON constructor sets it even when the key is
        // missing.
        return description.replace("font-family", "font-tsckkc");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShort_description() {
        return short_description;
    }

    public void setShort_description(String short_description) {
        this.short_description = short_description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public List<String> getGallery() {
        // The thumbnail is appended once, so repeated calls give the same list.
        if (gallery == null) gallery = new ArrayList<>();
        // contains uses equals, so a gallery that already lists the thumbnail URL is returned
        // unchanged.
        if (!gallery.contains(getThumbnail())) gallery.add(getThumbnail());
        return gallery;
    }

    public void setGallery(List<String> gallery) {
        this.gallery = gallery;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public int getPrice() {
        return price;
    }

    public String getFormatPrice(String symbol) {
        // Groups digits in threes with the default locale's separator: 1234567 with symbol T gives
        // 1,234,567 T where that separator is a comma.
        return new DecimalFormat("#,###,###").format(getPrice()) + " " + symbol;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getRegularPriceFormat(String symbol) {
        // Same grouping as getFormatPrice, applied to the regular price.
        return new DecimalFormat("#,###,###").format(getRegularPrice()) + " " + symbol;
    }

    public void setProducts(List<ProductModel> products) {
        this.products = products;
    }

    public List<ProductModel> getProducts() {
        return products;
    }

    /**
     * Set only through setProducts, which getChildrenForColors uses to carry a child's list into
     * its copies; null until then.
     */
    private List<ProductModel> products;
}
