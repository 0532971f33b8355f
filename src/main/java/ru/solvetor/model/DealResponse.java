/*
 * Gson target for one page of deals: the deals list, total_pages and error_message, each null or 0
 * when absent.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DealResponse {
    @SerializedName("deals")
    private List<Deal> deals;

    @SerializedName("total_pages")
    private int totalPages;

    @SerializedName("error_message")
    private String errorMessage;

    public List<Deal> getDeals() {
        return deals;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
