/*
 * Keeps home-screen widgets in step with the drive service by rendering each drive-status
 * broadcast into the widget views. On a widget update it asks the service to resume, which makes
 * the service broadcast its current status. The status broadcast then arrives in onReceive and
 * rebuilds every widget of the receiving class. Each widget gets a start or stop button, an
 * optional running timer and a click action bound to the matching service command. Subclasses
 * change only the layout, through getRemoteViewsLayout.
 */
package mobi.melsanex.android.fitbitdrive.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import mobi.melsanex.android.fitbitdrive.DriveService;
import mobi.melsanex.android.fitbitdrive.R;

public class WidgetReceiver extends AppWidgetProvider {

    /**
     * No views are built here; the widgets are filled only when the resulting DRIVE_STATUS
     * broadcast comes back through onReceive.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //Ask the service to resume, which makes it broadcast its current status
        context.startService(new Intent(context, DriveService.class)
                .setAction("com.melsanex.fitbitdrive.RESUME_DRIVE"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.melsanex.fitbitdrive.DRIVE_STATUS".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The ids are looked up for this.getClass(), so a LargeWidgetReceiver instance updates
            // only large widgets and the base class only its own.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));

            final int N = appWidgetIds.length;
            for (int i = 0; i < N; i++) {
                int appWidgetId = appWidgetIds[i];
                // A fresh RemoteViews is built for each widget, using the layout the concrete
                // receiver supplies.
                RemoteViews rv = new RemoteViews(context.getPackageName(), getRemoteViewsLayout());
                if (intent.getBooleanExtra("DRIVE_ACTIVE", false)) {
                    long startTime = intent.getLongExtra("START_TIME", -1);
                    rv.setTextViewText(R.id.start_button, context.getString(R.string.stop));
                    rv.setViewVisibility(R.id.timer, View.VISIBLE);
                    // The chronometer base is on the elapsedRealtime clock, so the wall-clock time
                    // since START_TIME is subtracted from it; a drive started 90000 ms ago gives a
                    // base 90 s in the past and the timer reads 1:30.
                    rv.setChronometer(R.id.timer, SystemClock.elapsedRealtime() -
                            (System.currentTimeMillis() - startTime), "%s", true);
                    // FLAG_CANCEL_CURRENT replaces any existing matching PendingIntent, so the
                    // background click always carries the intent built here.
                    rv.setOnClickPendingIntent(R.id.widgetbg, PendingIntent.getService(context, 0,
                            new Intent(context, DriveService.class)
                                    .setAction("com.melsanex.fitbitdrive.STOP_DRIVE"),
                            PendingIntent.FLAG_CANCEL_CURRENT));
                } else {
                    rv.setTextViewText(R.id.start_button, context.getString(R.string.start));
                    rv.setViewVisibility(R.id.timer, View.GONE);
                    rv.setOnClickPendingIntent(R.id.widgetbg, PendingIntent.getService(context, 0,
                            new Intent(context, DriveService.class)
                                    .setAction("com.melsanex.fitbitdrive.START_DRIVE"),
                            PendingIntent.FLAG_CANCEL_CURRENT));

                }
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            }
        } else {
            // Every other action, including the standard widget update broadcast, goes to
            // AppWidgetProvider, which dispatches it to onUpdate and the other callbacks.
            super.onReceive(context, intent);
        }
    }

    protected int getRemoteViewsLayout() {
        return R.layout.appwidget;
    }
}
