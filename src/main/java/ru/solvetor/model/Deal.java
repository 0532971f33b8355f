/*
 * Gson target for one deal in a DealResponse. Its fields are read only through getters and have no
 * setters. A key missing from the JSON leaves a string null and a number 0.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class Deal {
    @SerializedName("name")
    private String name;

    @SerializedName("short_url")
    private String shortUrl;

    @SerializedName("logo_url")
    private String logoUrl;

    @SerializedName("shop")
    private String shop;

    @SerializedName("type")
    private String type;

    /**
     * Parsed as a long, so a JSON number beyond the int range still fits.
     */
    @SerializedName("time_left")
    private long timeLeft;

    @SerializedName("bought")
    private int bought;

    @SerializedName("discount")
    private float discount;

    /**
     * Prices and discount are read as float, which holds about seven significant digits.
     */
    @SerializedName("price")
    private float price;

    @SerializedName("real_price")
    private float realPrice;

    @SerializedName("currency")
    private String currency;

    public String getName() {
        return name;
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

    public String getType() {
        return type;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public int getBought() {
        return bought;
    }

    public float getDiscount() {
        return discount;
    }

    public float getPrice() {
        return price;
    }

    public float getRealPrice() {
        return realPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
