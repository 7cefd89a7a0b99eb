/*
 * Maps one taxonomy term from the server's JSON into fields. It builds the parent chain by
 * recursing into the nested "parent" object, and builds each product by handing its object to
 * ProductModel. Values come in once through the JSON constructor or piecemeal through the setters,
 * and nothing here writes them back to JSON.
 */
package com.evleren.jiwstore.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A term of any taxonomy (category, tag, brand, colour); parent is the next step up the
 * breadcrumb, null at the root.
 */
public class CategoryModel implements Serializable {
    private int term_id, count;
    private String name = "", slug = "", taxonomy = "", description = "", color = "", image_url = "";
    private CategoryModel parent;
    /**
     * Final, and getProducts hands it out as is, so callers read and add to the same list the
     * constructor filled.
     */
    private final List<ProductModel> products = new ArrayList<>();

    public CategoryModel() {
    }

    public CategoryModel(JSONObject j) {
        term_id = j.optInt("term_id");
        count = j.optInt("count");
        name = j.optString("name");
        slug = j.optString("slug");
        taxonomy = j.optString("taxonomy");
        description = j.optString("description");
        color = j.optString("color");
        image_url = j.optString("image_url");
        // Each level of nesting makes one more CategoryModel, so a term three levels deep yields a
        // chain of two parents that ends in null.
        JSONObject parent = j.optJSONObject("parent");
        if (parent != null)
            this.parent = new CategoryModel(parent);
        JSONArray products = j.optJSONArray("products");
        // The null check sits in the loop condition, so a missing "products" array leaves the list
        // empty instead of failing.
        for (int i = 0; products != null && i < products.length(); i++)
            this.products.add(new ProductModel(products.optJSONObject(i)));
    }

    public int getTerm_id() {
        return term_id;
    }

    public void setTerm_id(int term_id) {
        this.term_id = term_id;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setTaxonomy(String taxonomy) {
        this.taxonomy = taxonomy;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public CategoryModel getParent() {
        return parent;
    }

    public List<ProductModel> getProducts() {
        return products;
    }
}
