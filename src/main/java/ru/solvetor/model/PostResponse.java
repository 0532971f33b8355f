/*
 * Gson target wrapping a single post under the post key.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class PostResponse {
    @SerializedName("post")
    private Post post;

    public Post getPost() {
        return post;
    }
}
