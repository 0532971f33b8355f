/*
 * Gson target holding the translated text sent under trans_text.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class TranslateResponse {
    @SerializedName("trans_text")
    private String transText;

    public String getTransText() {
        return transText;
    }
}
