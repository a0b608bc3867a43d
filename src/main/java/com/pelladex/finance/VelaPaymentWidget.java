/*
 * Renders a home-screen widget showing a plan summary and one payment, with text read from the
 * SharedPreferences store of the home_widget plugin. For each widget id, onUpdate builds a fresh
 * RemoteViews and fills the plan block and the payment fields. It then hides rows based on the
 * widget's reported minimum height, wires a tap to MainActivity and publishes the views. Missing
 * values become empty strings, and blocks or fields with nothing to show are hidden. No state is
 * kept between calls, and the preferences are reread for each widget.
 */
package com.pelladex.finance;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import es.antonborri.home_widget.HomeWidgetPlugin;

@Keep
public final class VelaPaymentWidget extends AppWidgetProvider {
    private static final String TAG = "VelaPaymentWidget";
    /**
     * Keys read from the home_widget store. For amount, name and date, the next_payment_* key is
     * tried first, and the payment_* key is used only when the first yields an empty string.
     */
    private static final String KEY_PAYMENT_AMOUNT = "payment_amount";
    private static final String KEY_PAYMENT_NAME = "payment_name";
    private static final String KEY_PAYMENT_DATE = "payment_date";
    private static final String KEY_PAYMENT_KIND = "payment_kind";
    private static final String KEY_PAYMENT_ID = "payment_id";
    private static final String KEY_NEXT_PAYMENT_AMOUNT = "next_payment_amount";
    private static final String KEY_NEXT_PAYMENT_TITLE = "next_payment_title";
    private static final String KEY_NEXT_PAYMENT_DAYS = "next_payment_days";
    private static final String KEY_PLAN_REMAINDER = "plan_remainder";
    private static final String KEY_PLAN_DAILY_LIMIT = "plan_daily_limit";
    public static final Companion Companion = new Companion();

    @Override
    public void onUpdate(
        @NonNull Context context,
        @NonNull AppWidgetManager appWidgetManager,
        @NonNull int[] appWidgetIds
    ) {
        Log.w(
            TAG,
            "onUpdate: count=" + appWidgetIds.length +
                ", ids=" + arrayOfIds(appWidgetIds)
        );
        Log.w(
            TAG,
            "LAYOUT pkg=" + context.getPackageName() +
                " resId=vela_payment_widget=" + R.layout.vela_payment_widget
        );

        // Each widget is built and published inside its own try block, so an exception for one id
        // is logged and the loop moves on to the rest. A widget that fails keeps whatever it
        // showed before this pass, since updateAppWidget is never reached for it.
        for (int appWidgetId : appWidgetIds) {
            try {
                RemoteViews views =
                    new RemoteViews(context.getPackageName(), R.layout.vela_payment_widget);
                SharedPreferences prefs = HomeWidgetPlugin.Companion.getData(context);
                // getString throws ClassCastException when a key holds a non-String value, and
                // that exception lands in the catch below.
                applyPlan(views, prefs);
                applyPayment(views, prefs);
                applySize(context, views, appWidgetManager, appWidgetId);
                applyClick(context, views, prefs, appWidgetId);
                appWidgetManager.updateAppWidget(appWidgetId, views);
                Log.w(
                    TAG,
                    "Updated widget " + appWidgetId +
                        " → published RemoteViews (root=" + R.id.widget_root + ")"
                );
            } catch (Throwable t) {
                Log.e(TAG, "Failed to update widget " + appWidgetId, t);
            }
        }
    }

    @Override
    public void onEnabled(@NonNull Context context) {
        super.onEnabled(context);
        Log.w(TAG, "onEnabled");
    }

    @Override
    public void onDisabled(@NonNull Context context) {
        super.onDisabled(context);
        Log.w(TAG, "onDisabled");
    }

    private void applyPayment(@NonNull RemoteViews views, @NonNull SharedPreferences prefs) {
        // Each lookup is normalised to an empty string so the isEmpty checks and the text setters
        // never get null. An empty next_payment_amount is treated like a missing one and falls
        // back to payment_amount.
        String amount = prefs.getString(KEY_NEXT_PAYMENT_AMOUNT, "");
        if (amount == null) { amount = ""; }
        if (amount.isEmpty()) {
            amount = prefs.getString(KEY_PAYMENT_AMOUNT, "");
            if (amount == null) { amount = ""; }
        }

        String name = prefs.getString(KEY_NEXT_PAYMENT_TITLE, "");
        if (name == null) { name = ""; }
        if (name.isEmpty()) {
            name = prefs.getString(KEY_PAYMENT_NAME, "");
            if (name == null) { name = ""; }
        }

        // The date view prefers next_payment_days over payment_date, so a stored days value
        // replaces the date text.
        String date = prefs.getString(KEY_NEXT_PAYMENT_DAYS, "");
        if (date == null) { date = ""; }
        if (date.isEmpty()) {
            date = prefs.getString(KEY_PAYMENT_DATE, "");
            if (date == null) { date = ""; }
        }

        // Kind has no fallback key, and when it is empty the view is set to GONE rather than left
        // blank.
        String kind = prefs.getString(KEY_PAYMENT_KIND, "");
        if (kind == null) { kind = ""; }

        views.setTextViewText(R.id.payment_amount, amount);
        views.setTextViewText(R.id.payment_name, name);
        views.setTextViewText(R.id.payment_date, date);
        views.setTextViewText(R.id.payment_kind, kind);
        views.setViewVisibility(
            R.id.payment_kind,
            kind.isEmpty() ? View.GONE : View.VISIBLE
        );
    }

    /**
     * The plan block is hidden only when both values are empty. If just one is set, the block
     * stays visible with the other text blank.
     */
    private void applyPlan(@NonNull RemoteViews views, @NonNull SharedPreferences prefs) {
        String remainder = prefs.getString(KEY_PLAN_REMAINDER, "");
        if (remainder == null) { remainder = ""; }
        String daily = prefs.getString(KEY_PLAN_DAILY_LIMIT, "");
        if (daily == null) { daily = ""; }
        views.setTextViewText(R.id.plan_remainder, remainder);
        views.setTextViewText(R.id.plan_daily_limit, daily);
        views.setViewVisibility(
            R.id.widget_plan_block,
            remainder.isEmpty() && daily.isEmpty() ? View.GONE : View.VISIBLE
        );
    }

    private void applySize(
        @NonNull Context context,
        @NonNull RemoteViews views,
        @NonNull AppWidgetManager appWidgetManager,
        int appWidgetId
    ) {
        // OPTION_APPWIDGET_MIN_HEIGHT is in dp and defaults to 0 when absent. In that case compact
        // stays false and both the name row and the date are shown.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        // A known height below both the full and mid thresholds hides the name row;
        // below the short threshold the date is hidden as well.
        boolean compact = minHeight != 0
            && minHeight < dp(context, R.dimen.widget_full_min_height)
            && minHeight < dp(context, R.dimen.widget_mid_min_height);
        // Example: with thresholds of full 180, mid 120 and short 80 dp, a height of 100 is
        // compact but keeps the date, while a height of 60 hides both.
        boolean showDate = !compact || minHeight >= dp(
            context,
            R.dimen.widget_short_min_height
        );

        views.setViewVisibility(R.id.widget_payment_name_row, compact ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.payment_date, showDate ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns a dimension resource back into dp so it can be compared with the dp height from the
     * widget options: the pixel size is divided by density and rounded, so 270 px at density 3.0
     * gives 90. A non-positive density returns 0, so no positive height counts as compact.
     */
    private int dp(@NonNull Context context, int dpId) {
        int px = context.getResources().getDimensionPixelSize(dpId);
        float density = context.getResources().getDisplayMetrics().density;
        return density > 0f ? Math.round(px / density) : 0;
    }

    private void applyClick(
        @NonNull Context context,
        @NonNull RemoteViews views,
        @NonNull SharedPreferences prefs,
        int appWidgetId
    ) {
        String paymentId = prefs.getString(KEY_PAYMENT_ID, null);
        Intent launch;
        if (paymentId == null || paymentId.trim().isEmpty()) {
            launch = new Intent(context, MainActivity.class);
            launch.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
        } else {
            Uri uri = Uri.parse("vela://payment/" + Uri.encode(paymentId));
            launch = new Intent(Intent.ACTION_VIEW, uri);
            launch.setComponent(new ComponentName(context, MainActivity.class));
            launch.addCategory(Intent.CATEGORY_DEFAULT);
            launch.addCategory(Intent.CATEGORY_BROWSABLE);
            launch.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
        }
        // Using the widget id as the request code gives each widget its own PendingIntent, so
        // FLAG_UPDATE_CURRENT replaces only that widget's intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
    }

    /**
     * Joins ids with ", " for logging, so {3, 7} gives "3, 7" and an empty array gives an empty
     * string.
     */
    private String arrayOfIds(@NonNull int[] ids) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int id : ids) {
            if (!first) { sb.append(", "); }
            sb.append(id);
            first = false;
        }
        return sb.toString();
    }

    public static final class Companion {
        private Companion() { }
    }
}
