package com.torvivo.yijv.yijv;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Keeps the generic element type so Gson builds WidgetData items.
 */
public final class WidgetDataManager$getQuotes$type$1 extends TypeToken<List<? extends WidgetData>> {
}
