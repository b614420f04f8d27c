/*
 * Runs a background job that fetches quotes synchronously, saves them through WidgetDataManager,
 * then asks MyAppWidgetProvider to redraw any placed widgets. The companion's initPeriodicTask
 * schedules this worker as unique periodic work every 15 minutes with a 5-minute flex window,
 * gated on a connected network and battery not low. Any exception during the fetch, save or
 * refresh returns retry, so WorkManager reruns the job under the configured linear backoff.
 */
package com.torvivo.yijv.yijv;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class QuoteUpdateWorker extends Worker {

    public static final Companion Companion = new Companion();
    private final String TAG;

    public QuoteUpdateWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.TAG = "QuoteWorker";
    }

    @Override
    public Result doWork() {
        try {
            Log.e(this.TAG, "小米Worker：开始执行（同步请求）");

            NetworkService networkService = NetworkService.Companion.getInstance();
            // A blocking call is acceptable here because Worker.doWork runs on a background
            // thread; if it throws, the catch turns the failure into a retry.
            List<WidgetData> quotes = networkService.fetchQuotesSync();
            Log.e(this.TAG, "获取到" + quotes.size() + "条数据");

            Context applicationContext = getApplicationContext();
            WidgetDataManager dataManager = new WidgetDataManager(applicationContext);
            // The save comes before the refresh so the stored list is already replaced when
            // widgets are notified.
            dataManager.saveQuotes(quotes);
            Log.e(this.TAG, "数据保存完成");

            refreshWidgetUI(applicationContext);
            Log.e(this.TAG, "小米Worker：任务执行成功");
            return Result.success();
        } catch (Exception e) {
            Log.e(this.TAG, "任务执行失败：" + e.getMessage(), e);
            // Retry rather than failure makes WorkManager reschedule with linear backoff starting
            // at 10 minutes, so successive retries wait about 10, 20, then 30 minutes.
            return Result.retry();
        }
    }

    private final void refreshWidgetUI(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Widget instances registered for MyAppWidgetProvider are looked up only to decide whether
        // to skip and to log the count.
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
        // With no placed widgets, no refresh is sent.
        if (widgetIds.length == 0) {
            Log.e(this.TAG, "无已添加的小组件，无需刷新");
            return;
        }
        MyAppWidgetProvider.Companion.refreshAllWidgets(context);
        Log.e(this.TAG, "已通知" + widgetIds.length + "个小组件刷新UI");
    }

    public static final class Companion {
        private Companion() {
        }

        public final void initPeriodicTask(Context context) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build();
            // 15 minutes is WorkManager's minimum periodic interval, and the 5-minute flex lets
            // each run happen within the last 5 minutes of its period.
            PeriodicWorkRequest updateRequest = new PeriodicWorkRequest.Builder(QuoteUpdateWorker.class, 15, TimeUnit.MINUTES, 5, TimeUnit.MINUTES).setConstraints(constraints).setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES)
                    .build();
            // REPLACE cancels existing work under this unique name before enqueuing, so repeated
            // calls still leave a single schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("MIUI_WIDGET_REFRESH", ExistingPeriodicWorkPolicy.REPLACE, updateRequest);
            Log.e("QuoteWorker", "小米周期性任务初始化完成");
        }
    }
}
