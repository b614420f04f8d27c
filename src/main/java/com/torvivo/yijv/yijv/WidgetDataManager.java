/*
 * Stores the quote list as one Gson JSON string in the private quote_data preferences and returns
 * a random entry for display. saveQuotes overwrites the whole list. getCurrentQuote reads it back
 * through getQuotes, which gives an empty list when nothing is stored or the JSON parses to null;
 * in that case getCurrentQuote returns a default WidgetData.
 */
package com.torvivo.yijv.yijv;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import kotlin.random.Random;

public final class WidgetDataManager {
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public WidgetDataManager(Context context) {
        this.prefs = context.getSharedPreferences("quote_data", Context.MODE_PRIVATE);
    }

    public final WidgetData getCurrentQuote() {
        List<WidgetData> quotes = getQuotes();
        // Draws an index over every stored quote
        return !quotes.isEmpty() ? quotes.get(Random.Default.nextInt(quotes.size())) : new WidgetData();
    }

    public final void saveQuotes(List<WidgetData> quotes) {
        String json = this.gson.toJson(quotes);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // later read in this process sees the new list.
        this.prefs.edit().putString("quote_list", json).apply();
    }

    private final List<WidgetData> getQuotes() {
        List<WidgetData> objList;
        String json = this.prefs.getString("quote_list", "");
        if (json == null || json.length() == 0) {
            objList = Collections.emptyList();
        } else {
            Type type = new QuoteListType().getType();
            objList = this.gson.fromJson(json, type);
            if (objList == null) {
                objList = Collections.emptyList();
            }
        }
        return objList;
    }
}
