/*
 * Gson target for the category list reply; getCategories is null when the categories key is
 * absent.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostCategoryListResponse {
    @SerializedName("categories")
    private List<PostCategory> categories;

    public List<PostCategory> getCategories() {
        return categories;
    }
}
