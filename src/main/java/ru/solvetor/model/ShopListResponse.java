/*
 * Gson target for the shop list reply, with the shops under the key shops.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShopListResponse {
    @SerializedName("shops")
    private List<Shop> shops;

    public List<Shop> getShops() {
        return shops;
    }
}
