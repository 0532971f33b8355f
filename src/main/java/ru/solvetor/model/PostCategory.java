/*
 * Gson target for one blog category: its numeric id and title; an absent id reads as 0.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class PostCategory {
    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
