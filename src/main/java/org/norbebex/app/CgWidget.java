/*
 * Draws home-screen widgets from a JSON snapshot kept in shared preferences and wires up their tap
 * targets. onUpdate, size changes and day-tap broadcasts all go through update. update calls
 * build, which reads the subclass's entry from the stored JSON and picks the launcher sizes. It
 * then calls render for each size, which paints a bitmap through WidgetPainter and lays
 * transparent hit areas over it. These hit areas either open the app with a path extra or
 * broadcast a chosen day back to this provider, which stores the day per widget id and redraws
 * only that widget.
 */
package org.norbebex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base de todos los widgets de NorbeBex.
 *
 * <p>Los datos de cada widget se leen de las preferencias compartidas
 * "cg_widgets", bajo la clave que fija {@link #key()}. Al pulsar, el
 * widget abre la app en la ruta correspondiente.
 *
 * Desde Android 12 (SDK 31), si el lanzador envia varios tamanos, se
 * entrega una vista por tamano; si no, un unico diseno a partir del
 * tamano disponible.
 *
 * Cada widget concreto es solo una subclase delgada que fija la clave
 * y el formato visual; todo lo comun vive aqui.
 */
public abstract class CgWidget extends AppWidgetProvider {

    /**
     * One preferences file holds both the JSON snapshot under "data" and the per-widget
     * "week_day_<id>" selections.
     */
    static final String PREFS = "cg_widgets";
    /** Extra con la ruta relativa a abrir al pulsar. */
    static final String EXTRA_PATH = "cg_path";
    /**
     * Sent by a week-day cell tap; onReceive handles it before the framework's normal dispatch.
     */
    static final String ACTION_DAY = "org.norbebex.app.WIDGET_DAY";
    /**
     * Carries the ISO date string of the tapped day.
     */
    private static final String EXTRA_DAY = "cg_day";
    /**
     * Caps how many launcher sizes get their own rendered bitmap in one update.
     */
    private static final int MAX_SIZES = 3;
    /**
     * Six list-row hit areas, matched by index to painted lines and limited by the row count the
     * painter reports.
     */
    private static final int[] ROWS = {
            R.id.hit_row1, R.id.hit_row2, R.id.hit_row3,
            R.id.hit_row4, R.id.hit_row5, R.id.hit_row6
    };
    /**
     * Seven week-day cells, one per entry of "days"; dayTasks scans no more than this many
     * entries.
     */
    private static final int[] DAYS = {
            R.id.hit_day1, R.id.hit_day2, R.id.hit_day3,
            R.id.hit_day4, R.id.hit_day5, R.id.hit_day6, R.id.hit_day7
    };

    /**
     * Three shortcut slots of the actions layout, each paired with a fallback label and path in
     * render.
     */
    private static final int[] ACTIONS = {
            R.id.hit_action1, R.id.hit_action2, R.id.hit_action3
    };

    /** Clave del widget dentro de los datos guardados. */
    abstract String key();

    /** Formato visual por defecto si los datos no traen uno. */
    abstract String kind();

    /**
     * Each id is rendered on its own, so an exception swallowed in update for one id does not stop
     * the loop.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            update(context, manager, id);
        }
    }

    /**
     * A resize changes the available sizes, so only this widget is rebuilt.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int id, Bundle options) {
        update(context, manager, id);
    }

    private void update(Context context, AppWidgetManager manager, int id) {
        try {
            manager.updateAppWidget(id, build(context, manager, id));
        } catch (Exception ignore) {
            // Un widget roto no debe tirar el resto de la tanda.
        }
    }

    /**
     * Construye la vista. En Android 12+ con varios tamanos se entrega
     * un mapa de vistas por tamano; si no, una unica vista.
     */
    private RemoteViews build(Context context, AppWidgetManager manager, int id) {
        JSONObject data = null;
        try {
            // The whole snapshot is one JSON string. A missing preference reads as "{}", and
            // optJSONObject then yields null for an absent or non-object key. A parse failure is
            // swallowed and leaves data null, so every one of these cases ends in the placeholder
            // below.
            String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("data", "{}");
            data = new JSONObject(raw).optJSONObject(key());
        } catch (Exception ignore) {
        }
        if (data == null) {
            // Sin datos todavia: pantalla neutra con accion de apertura.
            data = new JSONObject();
            try {
                String open = context.getString(R.string.widget_open_app);
                data.put("title", "NorbeBex").put("empty", open).put("caption", open).put("value", "—");
            } catch (Exception ignore) {
            }
        }
        WidgetTheme theme = WidgetTheme.load(context);
        WidgetPainter painter = new WidgetPainter(context, theme);
        List<SizeF> sizes = sizes(context, manager, id);
        // A map of views per size needs API 31. With one size, or on older releases, only the
        // first size is rendered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sizes.size() > 1) {
            // LinkedHashMap keeps the launcher's size order in the map passed to RemoteViews.
            Map<SizeF, RemoteViews> views = new LinkedHashMap<>();
            for (SizeF size : sizes) {
                views.put(size, render(context, painter, data, id, size));
            }
            return new RemoteViews(views);
        }
        // sizes always adds a last-resort entry, so index 0 exists.
        return render(context, painter, data, id, sizes.get(0));
    }

    /** Hasta MAX_SIZES tamanos del lanzador, con respaldo al tamano minimo. */
    private List<SizeF> sizes(Context context, AppWidgetManager manager, int id) {
        // Sizes are in dp. Three sources are tried in order, each one only while the list is still
        // empty.
        List<SizeF> sizes = new ArrayList<>();
        Bundle options = manager.getAppWidgetOptions(id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && options != null) {
            ArrayList<SizeF> sized = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (sized != null) {
                for (SizeF s : sized) {
                    // Non-positive sizes are skipped and at most MAX_SIZES are kept in launcher
                    // order; four valid sizes keep the first three.
                    if (s.getWidth() > 0 && s.getHeight() > 0 && sizes.size() < MAX_SIZES) {
                        sizes.add(s);
                    }
                }
            }
        }
        if (sizes.isEmpty() && options != null) {
            // Without a size list, the minimum width is paired with the maximum height as one
            // size. A zero from either missing option moves on to the next fallback.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            if (minWidth > 0 && maxHeight > 0) sizes.add(new SizeF(minWidth, maxHeight));
        }
        if (sizes.isEmpty()) {
            AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
            float density = context.getResources().getDisplayMetrics().density;
            // Provider minimums are pixels, so they are divided by density: 330 px at density 2.75
            // gives 120 dp. Without provider info a fixed 250×180 dp is used.
            sizes.add(info == null ? new SizeF(250f, 180f) : new SizeF(info.minWidth / density, info.minHeight / density));
        }
        return sizes;
    }

    private RemoteViews render(Context context, WidgetPainter painter, JSONObject data, int id,
                               SizeF size) {
        float density = context.getResources().getDisplayMetrics().density;
        // dp is clamped to 900 and then scaled to pixels: 300×200 dp at density 2.0 gives 600×400
        // px, while a 1200 dp width becomes 1800 px.
        int width = Math.round(Math.min(size.getWidth(), 900f) * density);
        int height = Math.round(Math.min(size.getHeight(), 900f) * density);
        // A "kind" in the data overrides the subclass default. "path" falls back to "/dashboard"
        // for header and root taps.
        String kind = data.optString("kind", kind());
        String path = data.optString("path", "/dashboard");
        RemoteViews views;
        if ("actions".equals(kind)) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_canvas_actions);
            WidgetPainter.Result result = painter.actions(data, width, height);
            views.setImageViewBitmap(R.id.widget_image, result.bitmap);
            JSONArray items = data.optJSONArray("actions");
            String[][] defaults = {
                    {"IA", "/assistant"},
                    {"Agenda", "/courses?nuevo=1"},
                    {"Tareas", "/tasks"}
            };
            // Each slot takes its label and path from the matching "actions" item, falling back
            // field by field to the defaults. Request codes id*16+1 to id*16+3 keep the three
            // PendingIntents apart.
            for (int index = 0; index < ACTIONS.length; index++) {
                JSONObject item = items == null ? null : items.optJSONObject(index);
                String label = item == null ? defaults[index][0] : item.optString("label", defaults[index][0]);
                String href = item == null ? defaults[index][1] : item.optString("path", defaults[index][1]);
                views.setContentDescription(ACTIONS[index], label);
                views.setOnClickPendingIntent(ACTIONS[index], open(context, href, id * 16 + 1 + index));
            }
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_canvas);
            JSONArray lines = null;
            String activeIso = "";
            WidgetPainter.Result result;
            // The stored day is empty until a day is tapped. Today is formatted in US locale so
            // its digits compare equal to the ISO strings in the data.
            if ("week".equals(kind)) {
                String todayIso = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .format(new Date());
                activeIso = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString("week_day_" + id, "");
                result = painter.week(data, width, height, activeIso, todayIso);
                lines = dayTasks(data, activeIso, todayIso);
                // Day cells get broadcast targets, and the resolved day's tasks feed the row hit
                // areas below.
                weekHits(context, views, data, id);
            } else if ("stat".equals(kind)) {
                result = painter.stat(data, width, height);
            } else {
                result = painter.list(data, width, height);
                // The list kind uses "lines" directly; the stat kind leaves lines null, so every
                // row is hidden.
                lines = data.optJSONArray("lines");
            }
            views.setImageViewBitmap(R.id.widget_image, result.bitmap);
            views.setViewVisibility(R.id.hit_label, result.label ? View.VISIBLE : View.GONE);
            for (int row = 0; row < ROWS.length; row++) {
                // A row is tappable only when it lies within the painter's drawn rows and its line
                // has a non-empty "path"; otherwise it is hidden.
                JSONObject line = lines != null && row < result.rows ? lines.optJSONObject(row) : null;
                String target = line == null ? "" : line.optString("path", "");
                if (line != null && !target.isEmpty()) {
                    views.setViewVisibility(ROWS[row], View.VISIBLE);
                    views.setContentDescription(ROWS[row], line.optString("t", ""));
                    // PendingIntents whose intents differ only in extras are merged, and
                    // FLAG_UPDATE_CURRENT would then overwrite the path, so each row gets its own
                    // request code.
                    views.setOnClickPendingIntent(ROWS[row], open(context, target, id * 16 + 1 + row));
                } else {
                    views.setViewVisibility(ROWS[row], View.GONE);
                }
            }
            views.setContentDescription(R.id.widget_image, data.optString("title", "NorbeBex"));
            // Header and root use the same request code and intent, so they resolve to one
            // PendingIntent.
            views.setOnClickPendingIntent(R.id.hit_header, open(context, path, id * 16));
        }
        views.setOnClickPendingIntent(R.id.widget_root, open(context, path, id * 16));
        return views;
    }

    /**
     * Shows the day strip and gives each non-null day a broadcast to getClass(), so the concrete
     * provider receives the choice. Request codes id*16+8+index keep clear of the header and row
     * codes; for widget 5, day 0 gets 88 and day 6 gets 94. Descriptions prefer "caption", then
     * "label".
     */
    private void weekHits(Context context, RemoteViews views, JSONObject data, int id) {
        views.setViewVisibility(R.id.hit_days, View.VISIBLE);
        JSONArray days = data.optJSONArray("days");
        for (int index = 0; index < DAYS.length; index++) {
            JSONObject day = days == null ? null : days.optJSONObject(index);
            if (day == null) continue;
            Intent select = new Intent(context, getClass());
            select.setAction(ACTION_DAY);
            select.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            select.putExtra(EXTRA_DAY, day.optString("iso", ""));
            views.setContentDescription(DAYS[index],
                    day.optString("caption", day.optString("label", "")));
            views.setOnClickPendingIntent(DAYS[index], PendingIntent.getBroadcast(context,
                    id * 16 + 8 + index, select,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * Returns the "tasks" of the stored day if it is among the first seven entries, else of today,
     * else of entry 0. With no stored choice and today absent, entry 0 is used. It returns null
     * when there are no days, which hides the rows.
     */
    private static JSONArray dayTasks(JSONObject data, String activeIso, String todayIso) {
        JSONArray days = data.optJSONArray("days");
        if (days == null || days.length() == 0) return null;
        JSONObject active = null;
        JSONObject today = null;
        for (int index = 0; index < Math.min(days.length(), DAYS.length); index++) {
            JSONObject day = days.optJSONObject(index);
            if (day == null) continue;
            if (day.optString("iso").equals(activeIso)) active = day;
            if (day.optString("iso").equals(todayIso)) today = day;
        }
        if (active == null) active = today != null ? today : days.optJSONObject(0);
        return active == null ? null : active.optJSONArray("tasks");
    }

    /**
     * Day taps are consumed here without reaching super; every other broadcast goes through
     * AppWidgetProvider's normal dispatch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_DAY.equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            String iso = intent.getStringExtra(EXTRA_DAY);
            // The day is saved only for a valid id and a present date. apply updates the in-memory
            // preferences at once, so the redraw that follows already reads the new day.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && iso != null) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("week_day_" + appWidgetId, iso).apply();
                update(context, AppWidgetManager.getInstance(context), appWidgetId);
            }
            return;
        }
        super.onReceive(context, intent);
    }

    /**
     * NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP lets a
     * running top instance take the intent through onNewIntent.
     */
    private static PendingIntent open(Context context, String path, int requestCode) {
        Intent intent = new Intent(context, AppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_PATH, path);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Repinta todos los widgets colocados. */
    static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Only classes listed in ALL with placed instances are refreshed. Each broadcast reaches
        // that provider's onUpdate with its ids.
        for (Class<?> cls : ALL) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, cls));
            if (ids.length == 0) continue;
            Intent update = new Intent(context, cls);
            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(update);
        }
    }

    /** Todas las variantes de widget. */
    static final Class<?>[] ALL = {
            WeekWidget.class, TodayWidget.class, TomorrowWidget.class, TasksWidget.class,
            OverdueWidget.class, ExamsWidget.class, MaterialsWidget.class, CoursesWidget.class,
            PendingWidget.class, WeekProgressWidget.class, NextWidget.class,
            TodayCountWidget.class, AverageWidget.class, WeightWidget.class,
            OverdueCountWidget.class, ActionsWidget.class
    };
}
