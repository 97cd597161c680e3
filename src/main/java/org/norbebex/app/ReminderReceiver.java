/*
 * Handles its own REMINDER broadcast by posting a notification through CgNotify from the intent
 * extras. After a boot or a package replacement it re-arms the reminders saved in cg_reminders and
 * refreshes the widgets. schedule is the shared entry point: it cancels the alarms of the
 * previously saved list, arms the new list and saves it.
 */
package org.norbebex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delivers scheduled reminders and re-arms the stored set after a reboot or
 * an app update. Alarms are inexact (setAndAllowWhileIdle).
 */
public class ReminderReceiver extends BroadcastReceiver {
  static final String PREFS = "cg_reminders";
  static final String ACTION = "org.norbebex.app.REMINDER";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (ACTION.equals(action)) {
      // A missing id extra becomes 0, and CgNotify posts nothing without a title.
      CgNotify.show(context,
          intent.getIntExtra("id", 0),
          intent.getStringExtra("title"),
          intent.getStringExtra("body"),
          intent.getStringExtra("path"));
      return;
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      // Alarms do not survive a reboot or an APK update; re-arm the stored set.
      schedule(context, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("items", "[]"));
    } else {
      return;
    }
    // Also refresh the home-screen widgets.
    CgWidget.refreshAll(context);
  }

  /** Replace the whole set and alarm it; returns the number of alarms armed. */
  static int schedule(Context context, String raw) {
    AlarmManager am = context.getSystemService(AlarmManager.class);
    if (am == null) return 0;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try {
      // Old alarms are found by rebuilding the same PendingIntent with FLAG_NO_CREATE, which
      // returns null when none exists. Matching uses action, component and the id as request code,
      // not the extras.
      JSONArray old = new JSONArray(prefs.getString("items", "[]"));
      for (int i = 0; i < old.length(); i++) {
        JSONObject r = old.optJSONObject(i);
        PendingIntent pi = r == null ? null : pending(context, r, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) am.cancel(pi);
      }
    } catch (Exception ignored) {}

    JSONArray items;
    // Raw input that cannot be parsed becomes an empty list, which cancels everything and saves
    // [].
    try { items = new JSONArray(raw); } catch (Exception e) { items = new JSONArray(); }
    long now = System.currentTimeMillis();
    int armed = 0;
    // At most the first 60 entries are considered; past ones are skipped.
    for (int i = 0; i < Math.min(items.length(), 60); i++) {
      JSONObject r = items.optJSONObject(i);
      // A missing at reads as 0, so entries without a time are skipped as past.
      if (r == null || r.optLong("at") <= now) continue;
      PendingIntent pi = pending(context, r, PendingIntent.FLAG_UPDATE_CURRENT);
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.optLong("at"), pi);
      armed++;
    }
    // The whole list is saved, past and surplus entries included; a later re-arm skips them again
    // by the same rules.
    prefs.edit().putString("items", items.toString()).apply();
    return armed;
  }

  private static PendingIntent pending(Context ctx, JSONObject r, int flags) {
    Intent i = new Intent(ctx, ReminderReceiver.class).setAction(ACTION);
    // The id is also the request code, so entries that share an id share one alarm and the later
    // one's extras win.
    int id = r.optInt("id");
    i.putExtra("id", id);
    i.putExtra("title", r.optString("title"));
    i.putExtra("body", r.optString("body"));
    // A missing path falls back to /tasks, which CgNotify accepts as a same-origin path.
    i.putExtra("path", r.optString("path", "/tasks"));
    return PendingIntent.getBroadcast(ctx, id, i,
        flags | PendingIntent.FLAG_IMMUTABLE);
  }
}
