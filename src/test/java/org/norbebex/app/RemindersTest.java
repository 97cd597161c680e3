/*
 * Covers reminders from the page's list to posted notifications. Reminders.schedule stores the
 * whole list in cg_reminders and arms alarms for future entries. Each fired alarm posts a
 * notification that opens its path, and a boot broadcast re-arms from the stored list. All times
 * are offsets from one wall-clock value taken when the test instance is created.
 */
package org.norbebex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reminders handed over by the page, fired by the alarm, re-armed after boot. */
public class RemindersTest extends BridgeTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Taken once; every reminder time in a test is an offset from it.
     */
    private final long now = System.currentTimeMillis();

    private static String reminder(int id, long at, String title, String path) throws Exception {
        JSONObject r = new JSONObject().put("id", id).put("title", title).put("body", "cuerpo " + id).put("path", path);
        // An at of 0 leaves the key out, giving a reminder with no time.
        if (at != 0) r.put("at", at);
        return r.toString();
    }

    /**
     * Joins the items into a JSON array and sends it as the json string option; answers the armed
     * count.
     */
    private int schedule(String... items) throws Exception {
        JSONObject options = new JSONObject().put("json", "[" + String.join(",", items) + "]");
        return resolved("Reminders", "schedule", options.toString()).getInt("armed");
    }

    @Test
    public void scheduleArmsOnlyFutureEntriesAndReplacesTheLastList() throws Exception {
        start();
        // Of four entries, one is in the past and one has no time, so two are armed, yet all four
        // are stored.
        assertEquals(2, schedule(reminder(1, now + 3_600_000, "Ensayo", "/tasks/1"),
            reminder(2, now - 1_000, "Pasado", null), reminder(3, 0, "Sin hora", null),
            reminder(4, now + 7_200_000, "Examen", null)));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(4, new JSONArray(app.getSharedPreferences("cg_reminders", Context.MODE_PRIVATE)
            .getString("items", "")).length());

        // A new list replaces the old: the earlier alarms are gone, leaving one for now + 60000.
        assertEquals(1, schedule(reminder(5, now + 60_000, "Otra", null)));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 60_000, alarms.getNextScheduledAlarm().triggerAtTime);

        String[] many = new String[65];
        for (int i = 0; i < many.length; i++) many[i] = reminder(100 + i, now + 60_000, "R" + i, null);
        // 65 future entries arm only 60.
        assertEquals(60, schedule(many));
        assertEquals("Faltan los datos.", rejected("Reminders", "schedule", "{}"));
    }

    @Test
    public void theAlarmPostsANotificationThatOpensItsPath() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Called directly on ReminderReceiver, with no activity started; the second entry has an
        // empty title.
        ReminderReceiver.schedule(app, "[" + reminder(1, now + 60_000, "Ensayo", "/tasks/1") + ","
            + reminder(2, now + 120_000, "", null) + "]");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        armed.get(0).operation.send();
        idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification is posted under the reminder's own id, 1.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("avisos", n.getChannelId());
        assertEquals("Ensayo", shadowOf(n).getContentTitle());
        assertEquals("cuerpo 1", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/tasks/1", open.getStringExtra("cg_path"));

        armed.get(1).operation.send();
        idle();
        // Firing the empty-titled reminder adds no notification, so the count stays at 1.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void bootReArmsTheSavedListAndRefreshesWidgets() throws Exception {
        // Seeds the stored list as if scheduled before a reboot: one entry a minute ahead and one
        // a minute past.
        app.getSharedPreferences("cg_reminders", Context.MODE_PRIVATE).edit().putString("items",
            "[" + reminder(1, now + 60_000, "Ensayo", null) + "," + reminder(2, now - 60_000, "Pasado", null) + "]").commit();
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(3, new ComponentName(app, TodayWidget.class));
        // The BOOT_COMPLETED broadcast reaches the receivers registered for it; idle lets them
        // run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Only the future entry is armed again.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The bound TodayWidget makes the boot handler's repaint countable.
        assertEquals(1, widgetUpdates());
    }
}
