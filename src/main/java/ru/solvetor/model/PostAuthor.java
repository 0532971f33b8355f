/*
 * Gson target for a post's author, holding only the name.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class PostAuthor {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
