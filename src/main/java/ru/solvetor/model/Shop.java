/*
 * Gson target for one shop: its numeric id and domain, 0 and null when absent.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class Shop {
    @SerializedName("id")
    private int id;

    @SerializedName("domain")
    private String domain;

    public int getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }
}
