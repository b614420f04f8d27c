package com.torvivo.yijv.yijv;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class WidgetDataManager {
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public WidgetDataManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("quote_data", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
    }

    /**
     * Returns a random stored quote, or a default WidgetData when nothing is stored.
     */
    public final WidgetData getCurrentQuote() {
        List quotes = getQuotes();
        // Draws an index over every stored quote
        return !quotes.isEmpty() ? (WidgetData) quotes.get(RangesKt.random(new IntRange(0, quotes.size() - 1), Random.Default)) : new WidgetData();
    }

    public final void saveQuotes(List<WidgetData> quotes) {
        Intrinsics.checkNotNullParameter(quotes, "quotes");
        String json = this.gson.toJson(quotes);
        // apply() writes to disk in the background; getQuotes sees the new value at once.
        this.prefs.edit().putString("quote_list", json).apply();
    }

    private final List<WidgetData> getQuotes() {
        List objList;
        // Missing key, empty string and a JSON null all yield an empty list.
        String json = this.prefs.getString("quote_list", "");
        if (json == null || json.length() == 0) {
            objList = CollectionsKt.emptyList();
        } else {
            Type type = new QuoteListType().getType();
            objList = (List) this.gson.fromJson(json, type);
            if (objList == null) {
                objList = CollectionsKt.emptyList();
            }
        }
        return objList;
    }
}
