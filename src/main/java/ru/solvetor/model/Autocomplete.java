/*
 * Gson target for the autocomplete reply: the suggestion strings under suggests.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Autocomplete {
    @SerializedName("suggests")
    private List<String> suggests;

    public List<String> getSuggests() {
        return suggests;
    }
}
