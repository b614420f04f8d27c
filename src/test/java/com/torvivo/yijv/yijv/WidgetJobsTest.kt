/*
 * Robolectric tests that place the widget through the shadow AppWidgetManager and check the drawn
 * view and the periodic work that placing it enqueues. WorkManager runs enqueued work inline on a
 * synchronous executor, and its test driver fires the refresh by marking the constraints as met.
 * Some tests seed quotes through WidgetDataManager before placing the widget. Tests that place an
 * empty widget wait until fallback quotes show, so the background first load finishes inside the
 * test.
 */
package com.torvivo.yijv.yijv

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.TimeUnit

// The host's part: the launcher places the widget, the system starts WorkManager and runs its work.
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val launcher = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * Tests recognise loaded or refreshed quotes by matching them against this list.
     */
    private val fallback = NetworkService.getInstance().getFallbackData()
    private lateinit var workManager: WorkManager

    @Before
    fun startWorkManager() {
        // This must run before WorkManager.getInstance, because the test instance replaces the
        // default one.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        workManager = WorkManager.getInstance(context)
    }

    /**
     * Creates one widget from the provider with widget_layout and returns the view of its single
     * id.
     */
    private fun place(): View = launcher.getViewFor(launcher.createWidgets(MyAppWidgetProvider::class.java, R.layout.widget_layout, 1)[0])

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * createdFromResId gives the resource the drawable was built from, so it can be compared with
     * R.drawable ids.
     */
    private fun View.background() = shadowOf(findViewById<ImageView>(R.id.iv_background)!!.drawable).createdFromResId

    /**
     * Content and author must both come from the same fallback entry.
     */
    private fun View.showsFallbackQuote() = fallback.any { it.content == text(R.id.tv_quote_content) && it.author == text(R.id.tv_quote_author) }

    // Polls for the background first load; tests that place an empty widget wait for it, so it ends inside the test.
    private fun awaitTrue(condition: () -> Boolean) {
        // Allows five seconds; each failed poll checks the deadline, so a stuck load throws
        // IllegalStateException("timed out").
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * single() throws unless exactly one work item exists under this unique name.
     */
    private fun refreshWork() = workManager.getWorkInfosForUniqueWork("MIUI_WIDGET_REFRESH").get().single()

    // The system runs the periodic work once its constraints are met.
    private fun runRefresh(): WorkInfo {
        val id = refreshWork().id
        // Marking every constraint as met makes the driver run the periodic job once, so the info
        // read next shows the state after that run.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        return workManager.getWorkInfoById(id).get()!!
    }

    @Test
    fun placingTheWidgetSchedulesThePeriodicRefresh() {
        val view = place()
        val work = refreshWork()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // A 15-minute repeat with a 5-minute flex lets the job run only in the last five minutes
        // of each period.
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(TimeUnit.MINUTES.toMillis(5), work.periodicityInfo!!.flexIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        assertTrue(work.constraints.requiresBatteryNotLow())
        awaitTrue { view.showsFallbackQuote() }
    }

    @Test
    fun drawingTheWidgetShowsToday() {
        val today = LocalDate.now()
        val view = place()
        assertEquals(today.month.getDisplayName(TextStyle.FULL, Locale.US), view.text(R.id.tv_month))
        assertEquals(today.dayOfMonth.toString(), view.text(R.id.tv_day))
        // dayOfWeek runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes the
        // seven-character string; Wednesday is 3 and gives index 2.
        assertEquals("星期" + "一二三四五六日"[today.dayOfWeek.value - 1], view.text(R.id.tv_weekday))
        awaitTrue { view.showsFallbackQuote() }
    }

    @Test
    fun firstLoadFetchesSavesAndShowsQuotes() {
        // The load waits on the shared preferences lock, so the first draw is read before it lands.
        val view = synchronized(Class.forName("android.app.ContextImpl")) {
            place().also { assertEquals("加载中...", it.text(R.id.tv_quote_content)) }
        }
        awaitTrue { view.showsFallbackQuote() }
        assertTrue(WidgetDataManager(context).currentQuote in fallback)
    }

    @Test
    fun storedQuoteIsShownWithDefaultAuthor() {
        WidgetDataManager(context).saveQuotes(listOf(WidgetData(1, "甲", null, "bg3"), WidgetData(2, "乙", null, "bg3")))
        val view = place()
        assertTrue(view.text(R.id.tv_quote_content) in listOf("甲", "乙"))
        assertEquals("佚名", view.text(R.id.tv_quote_author))
        assertEquals(R.drawable.bg3, view.background())
    }

    @Test
    fun everyStoredQuoteCanBePicked() {
        val manager = WidgetDataManager(context)
        manager.saveQuotes((1..20).map { WidgetData(it, "第${it}条") })
        // A thousand picks from twenty stored quotes must reach every id, which shows the choice
        // is not fixed to one entry.
        assertEquals((1..20).toSet(), (1..1000).map { manager.currentQuote.id }.toSet())
    }

    @Test
    fun unknownBackgroundGivesBg1AndNullOneComesBackAsDefault() {
        val manager = WidgetDataManager(context)
        manager.saveQuotes(listOf(WidgetData(1, "甲", "作者", "bg9")))
        val view = place()
        // "bg9" names no known background, so the widget falls back to bg1.
        assertEquals(R.drawable.bg1, view.background())
        manager.saveQuotes(listOf(WidgetData(1, "甲", "作者", null)))
        // Saving alone does not redraw the widget; this call makes the view show the quote saved
        // with a null background.
        MyAppWidgetProvider.refreshAllWidgets(context)
        assertEquals(R.drawable.bg2, view.background())
    }

    @Test
    fun storedJsonNullCountsAsNoQuote() {
        // The stored list is the JSON literal null, and reading it must yield an empty default
        // WidgetData.
        context.getSharedPreferences("quote_data", 0).edit().putString("quote_list", "null").commit()
        assertEquals(WidgetData(), WidgetDataManager(context).currentQuote)
    }

    @Test
    fun periodicRefreshStoresQuotesAndRedrawsPlacedWidgets() {
        WidgetDataManager(context).saveQuotes(listOf(WidgetData(99, "旧语录", "旧", "bg1")))
        val view = place()
        assertEquals("旧语录", view.text(R.id.tv_quote_content))
        val work = runRefresh()
        assertTrue(view.showsFallbackQuote())
        // After a successful run, periodic work returns to ENQUEUED, and zero attempts shows no
        // retry was scheduled.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(0, work.runAttemptCount)
    }

    @Test
    fun periodicRefreshWithNoWidgetPlacedStillSucceeds() {
        // Schedules the refresh without placing a widget, so the worker runs with no widget ids to
        // redraw.
        with(QuoteUpdateWorker.Companion) { initPeriodicTask(context) }
        val work = runRefresh()
        assertTrue(WidgetDataManager(context).currentQuote in fallback)
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(0, work.runAttemptCount)
    }
}
