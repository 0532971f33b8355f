/*
 * Gson target for one product page. totalPages is a float, so the int page is compared against it:
 * page 3 against 3.0 ends paging.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResponse {
    @SerializedName("products")
    private List<Product> products;

    @SerializedName("total_pages")
    private float totalPages;

    public List<Product> getProducts() {
        return products;
    }

    public float getTotalPages() {
        return totalPages;
    }
}
