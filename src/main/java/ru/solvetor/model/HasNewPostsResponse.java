/*
 * Gson target for the has_new_posts flag; a missing key reads as false.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class HasNewPostsResponse {
    @SerializedName("has_new_posts")
    private boolean hasNewPosts;

    public boolean isHasNewPosts() {
        return hasNewPosts;
    }
}
