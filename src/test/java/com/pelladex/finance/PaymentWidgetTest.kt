/*
 * Drives the home-screen payment widget through Robolectric's shadow AppWidgetManager. Each case
 * saves string data into the home_widget SharedPreferences, creates a widget with a chosen minimum
 * height, runs the provider's onUpdate and inspects the resulting view. The checks cover the texts
 * shown, which rows stay visible at which heights and with which data, and the intent that a tap
 * starts, including how a payment id is put into the deep link. A last case checks the static
 * variant and its fixed sample text.
 */
package com.pelladex.finance

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * Only the shadow has createWidget and getViewFor, which show and the static case use to make
     * and read widgets.
     */
    private val host = shadowOf(manager)

    /** Saves widget data as the Dart side does, then has the host update a new widget of that height. */
    private fun show(minHeight: Int, vararg data: Pair<String, String>): View {
        // commit writes before onUpdate reads the values. Keys saved by an earlier show in the
        // same test remain, so a later call only overrides the keys it names.
        HomeWidgetPlugin.getData(app).edit().apply { data.forEach { putString(it.first, it.second) } }.commit()
        val id = host.createWidget(VelaPaymentWidget::class.java, R.layout.vela_payment_widget)
        // The height option is set before onUpdate so the provider can read it. A height of 0 is
        // expected to leave every height-gated row visible.
        manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight) })
        VelaPaymentWidget().onUpdate(app, manager, intArrayOf(id))
        return host.getViewFor(id)
    }

    /**
     * The !! turns a missing view into a NullPointerException rather than a wrong text.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Gives one Boolean per id, in the order given.
     */
    private fun View.shown(vararg ids: Int) = ids.map { findViewById<View>(it)!!.visibility == View.VISIBLE }

    /** Taps the widget and returns the intent it started. */
    private fun View.tap() = findViewById<View>(R.id.widget_root)!!.performClick().let { shadowOf(app).nextStartedActivity }

    @Test
    fun showsPlanAndPreferredPaymentAndOpensThePayment() {
        val view = show(
            0, "plan_remainder" to "9 000", "plan_daily_limit" to "300", "next_payment_amount" to "1 500",
            "payment_amount" to "99", "payment_name" to "Rent", "next_payment_days" to "in 2 days",
            "payment_date" to "1 Jan", "payment_kind" to "loan", "payment_id" to "42",
        )
        // The amount view is expected to show next_payment_amount ("1 500"), not payment_amount
        // ("99"). The date view is expected to show next_payment_days, not payment_date.
        assertEquals(listOf("9 000", "300", "1 500", "Rent", "in 2 days", "loan"), listOf(R.id.plan_remainder, R.id.plan_daily_limit, R.id.payment_amount, R.id.payment_name, R.id.payment_date, R.id.payment_kind).map { view.text(it) })
        assertEquals(List(5) { true }, view.shown(R.id.widget_plan_block, R.id.widget_payment_name_row, R.id.payment_date, R.id.payment_kind, R.id.widget_root))
        val opened = view.tap()
        assertEquals("vela://payment/42", opened.dataString)
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun heightHidesNameRowBelowMidAndDateBelowShort() {
        // At 100 the name row hides but the date stays; at 50 both hide. So the name row's
        // threshold is above 100, and the date's lies between 50 and 100.
        assertEquals(listOf(false, true), show(100).shown(R.id.widget_payment_name_row, R.id.payment_date))
        assertEquals(listOf(false, false), show(50).shown(R.id.widget_payment_name_row, R.id.payment_date))
    }

    @Test
    fun planBlockHidesOnlyWhenBothValuesAreEmptyAndKindWhenEmpty() {
        // Only plan_remainder is saved, so the block shows, and the kind hides because no
        // payment_kind exists.
        assertEquals(listOf(true, false), show(0, "plan_remainder" to "9 000").shown(R.id.widget_plan_block, R.id.payment_kind))
        // Overwriting plan_remainder with "", while plan_daily_limit was never saved, hides the
        // block.
        assertEquals(listOf(false), show(0, "plan_remainder" to "").shown(R.id.widget_plan_block))
    }

    @Test
    fun paymentIdStaysOneEncodedSegmentAndNoIdOpensPlainly() {
        val opened = show(0, "payment_id" to "a/b c").tap()
        // "/" becomes %2F and the space becomes %20, so the id stays one path segment and decodes
        // back whole.
        assertEquals("vela://payment/a%2Fb%20c", opened.dataString)
        assertEquals(listOf("a/b c"), opened.data!!.pathSegments)
        // A blank id (one space) gives an intent with no data at all.
        assertNull(show(0, "payment_id" to " ").tap().data)
    }

    @Test
    fun staticWidgetShowsSampleTextAndOpensTheApp() {
        // This widget is only created, never updated, so the text comes from its layout.
        val view = host.getViewFor(host.createWidget(VelaPaymentWidgetStatic::class.java, R.layout.vela_payment_widget_minimal))
        assertEquals("Hello Vela (static)", view.text(R.id.payment_name))
        assertEquals("1 234 ₽", view.text(R.id.payment_amount))
        val opened = view.tap()
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertNull(opened.data)
    }
}
