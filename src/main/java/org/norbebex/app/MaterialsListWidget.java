/*
 * Materials-list checklist widget that adds a weekly refresh to CgWidget's update handling. Each
 * onUpdate arms one alarm for the coming Saturday at 00:05. When it fires it broadcasts
 * ACTION_APPWIDGET_UPDATE back to this class, which sets up the following week. onDisabled cancels
 * the alarm.
 */
package org.norbebex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/** Checklist widget for the materials list; it is refreshed every Saturday
 *  shortly after midnight. */
public class MaterialsListWidget extends CgWidget {
  @Override String kind() { return "checklist"; }
  @Override String key() { return "materialsList"; }

  @Override
  public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
    super.onUpdate(context, mgr, ids);
    scheduleSaturday(context);
  }

  @Override
  public void onDisabled(Context context) {
    AlarmManager alarm = context.getSystemService(AlarmManager.class);
    if (alarm != null) alarm.cancel(saturdayIntent(context));
  }

  /** Schedules a widget update for the next Saturday at 00:05. */
  private static void scheduleSaturday(Context context) {
    AlarmManager alarm = context.getSystemService(AlarmManager.class);
    if (alarm == null) return;

    Calendar next = Calendar.getInstance();
    next.set(Calendar.HOUR_OF_DAY, 0);
    next.set(Calendar.MINUTE, 5);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    // Days until Saturday, from 0 to 6: on a Wednesday, (7 - 4 + 7) % 7 = 3. On a Saturday it is
    // 0, which leaves today at 00:05.
    next.add(Calendar.DAY_OF_YEAR,
        (Calendar.SATURDAY - next.get(Calendar.DAY_OF_WEEK) + 7) % 7);
    // If that moment has already passed, for example on Saturday at 10:00, the alarm moves a week
    // ahead.
    if (next.getTimeInMillis() <= System.currentTimeMillis())
      next.add(Calendar.DAY_OF_YEAR, 7);
    // RTC does not wake the device, so the update runs at the first wake after the time.
    alarm.setAndAllowWhileIdle(
        AlarmManager.RTC, next.getTimeInMillis(), saturdayIntent(context));
  }

  /**
   * Request code 7700 and the same action and component give the same PendingIntent every time.
   * That lets a new schedule replace the old alarm and lets onDisabled cancel it. Widget ids are
   * read fresh on each call.
   */
  private static PendingIntent saturdayIntent(Context context) {
    int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
        new ComponentName(context, MaterialsListWidget.class));
    Intent intent = new Intent(context, MaterialsListWidget.class);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    return PendingIntent.getBroadcast(context, 7700, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
