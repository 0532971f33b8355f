/*
 * Gson target for an attachment object, holding only its url.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class Attachment {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
