/*
 * Gson target for one product in a SearchResponse; AbstractListGridActivity adds these to the list
 * its adapter shows. Every field is filled from JSON. bookmark is the only field with a setter, so
 * it is the one value that can change on the client after parsing.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class Product {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * Kept as sent, next to the plain name.
     */
    @SerializedName("name_highlight")
    private String nameHighlight;

    @SerializedName("short_url")
    private String shortUrl;

    @SerializedName("logo_url")
    private String logoUrl;

    @SerializedName("shop")
    private String shop;

    @SerializedName("parser")
    private String parser;

    /**
     * Read as float; a missing key reads as 0.
     */
    @SerializedName("price")
    private float price;

    @SerializedName("currency")
    private String currency;

    @SerializedName("shipping")
    private String shipping;

    /**
     * Both flags read as false when their keys are absent.
     */
    @SerializedName("in_stock")
    private boolean inStock;

    @SerializedName("bookmark")
    private boolean bookmark;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameHighlight() {
        return nameHighlight;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getShop() {
        return shop;
    }

    public String getParser() {
        return parser;
    }

    public float getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getShipping() {
        return shipping;
    }

    public boolean isInStock() {
        return inStock;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    /**
     * Changes only this object; nothing in the shown code sends it back to the server.
     */
    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }
}
