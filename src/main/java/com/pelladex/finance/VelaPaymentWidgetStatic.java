/*
 * Publishes a fixed-text variant of the payment widget using the minimal layout, without reading
 * any preferences. For each widget id it sets a constant name and amount, attaches a tap that
 * opens MainActivity and pushes the views. Each id is handled in its own try block, so a failure
 * is logged and the remaining widgets still update.
 */
package com.pelladex.finance;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public final class VelaPaymentWidgetStatic extends AppWidgetProvider {
    /**
     * Shares its log tag with VelaPaymentWidget, so messages from both providers appear under one
     * tag.
     */
    private static final String TAG = "VelaPaymentWidget";
    public static final Companion Companion = new Companion();

    @Override
    public void onUpdate(
        @NonNull Context context,
        @NonNull AppWidgetManager appWidgetManager,
        @NonNull int[] appWidgetIds
    ) {
        Log.i(TAG, "onUpdate: count=" + appWidgetIds.length);

        for (int appWidgetId : appWidgetIds) {
            try {
                RemoteViews views =
                    new RemoteViews(context.getPackageName(), R.layout.vela_payment_widget_minimal);

                views.setTextViewText(R.id.payment_name, "Hello Vela (static)");
                views.setTextViewText(R.id.payment_amount, "1 234 ₽");

                Intent launch = new Intent(context, MainActivity.class);
                launch.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                );
                // The widget id as request code keeps each widget's PendingIntent separate, and
                // FLAG_IMMUTABLE stops the host from filling in or changing the launch intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);

                appWidgetManager.updateAppWidget(appWidgetId, views);
                Log.i(TAG, "Updated widget " + appWidgetId);
            } catch (Throwable t) {
                Log.e(TAG, "Widget update failed: " + appWidgetId, t);
            }
        }
    }

    public static final class Companion {
        private Companion() { }
    }
}
