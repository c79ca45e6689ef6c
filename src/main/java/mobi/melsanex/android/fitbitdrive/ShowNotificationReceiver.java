/*
 * Shows or clears the ongoing "travelling" notification according to the broadcast's extras and
 * the user's setting. When DRIVE_ACTIVE (default true) and notifications_enabled (default true)
 * both hold, it posts notification 0 with a chronometer counting from START_TIME, and tapping it
 * opens DriveActivity; otherwise it cancels notification 0.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

public class ShowNotificationReceiver extends BroadcastReceiver {

  @SuppressWarnings("unused")
  public ShowNotificationReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    // A broadcast without this extra is treated as an active drive.
    boolean isDriving = intent.getBooleanExtra("DRIVE_ACTIVE", true);

    SharedPreferences sharedPreferences = Singletons.getSharedPreferences(context);
    boolean preferenceNotifcationEnabled = sharedPreferences.getBoolean("notifications_enabled", true);
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Both branches use id 0, so cancel removes exactly the notification that notify posts.
    if (!isDriving || !preferenceNotifcationEnabled) {
      //cancel the notification
      notificationManager.cancel(0);

    } else {
      //Show the notification
      long startTime = intent.getLongExtra("START_TIME", 0);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setSmallIcon(R.drawable.ic_launcher);
      builder.setContentTitle(context.getString(R.string.app_name));
      builder.setContentText(context.getString(R.string.notification_message_travelling));
      builder.setOngoing(true);
      // With setUsesChronometer, this shows the time elapsed since the drive began; a missing
      // START_TIME defaults to 0, the epoch.
      builder.setWhen(startTime);
      builder.setUsesChronometer(true);
      PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, DriveActivity.class), 0);
      builder.setContentIntent(notificationPendingIntent);
      Notification notification = builder.build();
      // Reusing id 0 replaces any earlier drive notification instead of stacking them.
      notificationManager.notify(0, notification);
    }
  }
}
