/*
 * Gson target for one page of posts: the posts list and the page count, under the key pages rather
 * than the total_pages used by the product and deal replies.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostListResponse {
    @SerializedName("pages")
    private int pages;

    @SerializedName("posts")
    private List<Post> posts;

    public int getPages() {
        return pages;
    }

    public List<Post> getPosts() {
        return posts;
    }
}
