/*
 * Builds the home-screen widget's display: each update fills in the month, day and weekday from
 * the device clock, shows the stored quote and author, and sets a background drawable. onUpdate
 * passes each widget id to updateWidgetUI. When the stored quote's content still equals
 * WidgetData's default placeholder, a background fetch starts. A non-empty result from that fetch
 * is saved, and refreshAllWidgets then collects this provider's widget ids and runs onUpdate
 * again. onEnabled schedules periodic work through QuoteUpdateWorker's companion, and the
 * companion's refreshAllWidgets lets callers without a provider instance trigger the same redraw.
 */
package com.torvivo.yijv.yijv

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.util.Log
import android.widget.RemoteViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MyAppWidgetProvider : AppWidgetProvider() {

    private val TAG = "WidgetProvider"

    // 安全获取日期
    private fun getDay(): String {
        return try {
            // Calendar.DATE is the unpadded day of the month, so the 5th gives "5", while the
            // fallback is the two-character "00".
            Calendar.getInstance().get(Calendar.DATE).toString()
        } catch (e: Exception) {
            Log.e(TAG, "获取日期失败: ${e.message}")
            "00"
        }
    }

    // 安全获取月份
    private fun getMonth(): String {
        return try {
            val sdf = SimpleDateFormat("MMMM", Locale.US)
            // "MMMM" with Locale.US yields the full English month name, such as "March", whatever
            // the device language is.
            sdf.format(Date()).replaceFirstChar { it.titlecase(Locale.US) }
        } catch (e: Exception) {
            Log.e(TAG, "获取月份失败: ${e.message}")
            "MONTH"
        }
    }

    // 安全获取星期
    private fun getWeek(): String {
        return try {
            val calendar = Calendar.getInstance()
            // Index 0 is an empty filler so that DAY_OF_WEEK values 1 (Sunday) to 7 (Saturday)
            // index directly; for example, Calendar.MONDAY, which is 2, picks "星期一".
            val weekDays = arrayOf("", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            if (dayOfWeek in 1..7) {
                weekDays[dayOfWeek]
            } else {
                "星期"
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取星期失败: ${e.message}")
            "星期"
        }
    }

    // 刷新所有小组件的方法
    fun refreshAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, MyAppWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        // onUpdate is called directly rather than through a broadcast, so every id is redrawn
        // synchronously on the calling thread.
        onUpdate(context, appWidgetManager, appWidgetIds)
    }

    // 触发网络请求
    private fun triggerNetworkRequest(context: Context) {
        // The new scope is not tied to any lifecycle. The callback saves and refreshes only for a
        // non-empty list, so an empty result leaves the stored data unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            NetworkService.getInstance().fetchQuotes { quotes ->
                if (quotes.isNotEmpty()) {
                    val dataManager = WidgetDataManager(context)
                    dataManager.saveQuotes(quotes)
                    refreshAllWidgets(context)
                }
            }
        }
    }

    // 统一的UI更新方法
    private fun updateWidgetUI(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Log.e(TAG, "updateWidgetUI 触发，widgetId: $appWidgetId")

        try {
            // 获取当前语录
            val dataManager = WidgetDataManager(context)

            val widgetData = dataManager.getCurrentQuote()

            val views = RemoteViews(context.packageName, R.layout.widget_layout)

            // 更新日期
            views.setTextViewText(R.id.tv_month, getMonth())
            views.setTextViewText(R.id.tv_day, getDay())
            views.setTextViewText(R.id.tv_weekday, getWeek())

            // 更新文字
            Log.e(TAG, "当前语录内容: ${widgetData.content}")

            // 如果是第一次运行（加载中），或者数据有效
            if (widgetData.content == "加载中...") {
                // 如果返回的是加载中，触发一次网络请求
                Log.e(TAG, "本地无有效缓存，触发网络请求")
                // In this branch the quote and author views keep whatever the layout already
                // holds, but the date and background are still applied below.
                triggerNetworkRequest(context)
            } else {
                // 有效数据，直接显示
                views.setTextViewText(R.id.tv_quote_content, widgetData.content)
                // A null author is displayed as "佚名".
                views.setTextViewText(R.id.tv_quote_author, widgetData.author ?: "佚名")
            }

            // 更新背景（使用映射表）
            val bgMap = mapOf(
                "bg1" to R.drawable.bg1,
                "bg2" to R.drawable.bg2,
                "bg3" to R.drawable.bg3,
                "bg4" to R.drawable.bg4,
                "bg5" to R.drawable.bg5
            )

            // 从 Map 中取图，取不到就用 bg1
            val resId = bgMap[widgetData.bgImg] ?: R.drawable.bg1
            // An unknown or null bgImg falls back to bg1, even though WidgetData's own default is
            // "bg2"; for example, "bg7" shows bg1.
            views.setImageViewResource(R.id.iv_background, resId)

            // Nothing reaches the widget until this call, so an exception thrown anywhere above
            // skips the whole update and is only logged.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "updateWidgetUI 异常: ${e.message}", e)
        }
    }

    // --- AppWidgetProvider 生命周期 ---

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.e(TAG, "onEnabled 触发，初始化周期性任务")
        // This runs when the first widget of this provider is placed, so the periodic task is set
        // up once rather than on every update.
        with(QuoteUpdateWorker.Companion) { initPeriodicTask(context) }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.e(TAG, "onUpdate 被触发，appWidgetIds: ${appWidgetIds.joinToString()}")
        // An empty id array means nothing is redrawn.
        for (appWidgetId in appWidgetIds){
            updateWidgetUI(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        // 刷新所有小组件
        fun refreshAllWidgets(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, MyAppWidgetProvider::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

                // Skips building a provider when none of its widgets are placed.
                if (appWidgetIds.isNotEmpty()) {
                    // A throwaway instance works here because onUpdate depends only on its
                    // arguments and the TAG field.
                    val provider = MyAppWidgetProvider()
                    provider.onUpdate(context, appWidgetManager, appWidgetIds)
                    Log.e("WidgetRefresh", "刷新所有小组件，共${appWidgetIds.size}个")
                }
            } catch (e: Exception) {
                Log.e("WidgetRefresh", "刷新失败: ${e.message}", e)
            }
        }
    }
}
