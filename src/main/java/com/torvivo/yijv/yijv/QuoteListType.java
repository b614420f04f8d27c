/*
 * Captures the generic list type so Gson can rebuild stored quote lists.
 */
package com.torvivo.yijv.yijv;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class QuoteListType extends TypeToken<List<? extends WidgetData>> {
}
