/*
 * Posts one high-priority notification that opens AppActivity when tapped and can carry a cg_path
 * for in-app navigation. show first makes sure the channel exists, then builds the tap intent and
 * the notification and posts it under the caller's id. Posting again with the same id replaces the
 * earlier notification.
 */
package org.norbebex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Builds and posts one notification on the "avisos" channel. Scheduled
 * reminders (ReminderReceiver) hand off here.
 */
final class CgNotify {
  /** The notification channel id. */
  static final String CHANNEL = "avisos";

  private CgNotify() {}

  static void ensureChannel(Context ctx) {
    // Channels exist only from Android O; below that the builder's priority governs.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // An existing channel is left as it is, so the name, description and importance set here apply
    // only when the channel is first created.
    if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel ch = new NotificationChannel(
        CHANNEL,
        ctx.getString(R.string.push_channel_name),
        NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription(ctx.getString(R.string.push_channel_desc));
    nm.createNotificationChannel(ch);
  }

  static void show(Context ctx, int id, String title, String body, String path) {
    // A null or empty title posts nothing, even when a body is given.
    if (title == null || title.isEmpty()) return;
    ensureChannel(ctx);
    // SINGLE_TOP sends the tap to onNewIntent when AppActivity is already on top, instead of
    // creating a second instance.
    Intent open = new Intent(ctx, AppActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Same cg_path contract widgets use: AppActivity.openWidgetPath navigates
    // the WebView only for same-origin app paths.
    if (path != null && path.startsWith("/") && !path.startsWith("//"))
      open.putExtra("cg_path", path);
    // Using the notification id as the request code gives each notification its own PendingIntent,
    // and UPDATE_CURRENT refreshes the extras when the same id is reused.
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_cg)
        .setColor(0xFF99BA64)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pi);
    Bitmap logo = WidgetPainter.logo(ctx, false);
    if (logo != null) b.setLargeIcon(logo);
    try {
      // notify uses the same id, so a later reminder with that id replaces this notification.
      NotificationManagerCompat.from(ctx).notify(id, b.build());
    } catch (SecurityException ignored) {
      // Notification permission not granted; nothing is shown.
    }
  }
}
