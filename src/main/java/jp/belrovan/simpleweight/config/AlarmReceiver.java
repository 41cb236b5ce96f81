/*
 * Posts the reminder notification when the daily alarm broadcast arrives. Tapping the notification
 * opens InputActivity on top of its parent stack. On Android 8.0 and later the notification is
 * tied to a high-importance channel that is created just before posting.
 */
package jp.belrovan.simpleweight.config;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.input.InputActivity;

public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent notificationIntent = new Intent(context, InputActivity.class);
    TaskStackBuilder stackBuilder = TaskStackBuilder
        .create(context)
        .addParentStack(InputActivity.class)
        .addNextIntent(notificationIntent);
    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    // FLAG_IMMUTABLE only exists from API 23, so older versions pass FLAG_UPDATE_CURRENT alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
    PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, pendingFlags);
    Notification.Builder builder;
      builder = new Notification.Builder(context);
      builder.setContentTitle(context.getString(R.string.app_name))
          .setContentText(context.getString(R.string.alarm_message))
          .setSmallIcon(R.drawable.ic_notification)
          .setAutoCancel(true)
          .setContentIntent(notificationPendingIntent);
      builder.setCategory(Notification.CATEGORY_MESSAGE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("jp.belrovan.simpleweight.reminder_channel");
    Notification notification = builder.build();
    NotificationManager manager
        = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // On API 26+ the channel must exist before notify or the notification is not shown; creating a
    // channel again with the same ID on each alarm does not add a second one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("jp.belrovan.simpleweight.reminder_channel", "Reminder", NotificationManager.IMPORTANCE_HIGH));
    // The fixed ID 0 makes each reminder replace the previous one if that one is still showing.
    manager.notify(0, notification);
  }
}
