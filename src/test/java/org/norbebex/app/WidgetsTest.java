/*
 * Drives the home-screen widget providers under Robolectric the way a launcher would: JSON is
 * written to the "cg_widgets" preferences or pushed through the Widgets bridge method update, a
 * widget id is bound and an update broadcast is sent, and the painted view is read back through
 * the shadow AppWidgetManager. Hit areas are checked by their visibility and content description,
 * and taps are checked by the AppActivity intent they start and its "cg_path" extra. The last two
 * tests load WidgetTheme from the stored theme preferences or from the bundled file.
 */
package org.norbebex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home-screen widgets as the launcher places and taps them. */
public class WidgetsTest extends BridgeTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /**
     * Lets the JSON fixtures use single quotes; every apostrophe becomes a double quote, so
     * fixture text cannot hold a literal apostrophe.
     */
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    /**
     * commit rather than apply, so the data is written before the next placement reads it.
     */
    private void store(String json) {
        app.getSharedPreferences("cg_widgets", Context.MODE_PRIVATE).edit().putString("data", q(json)).commit();
    }

    /**
     * Only the minimum width and the maximum height are set, the pair the providers are sized by
     * in these tests; 300x130 fits fewer rows than 300x500.
     */
    private static Bundle size(int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        return options;
    }

    private View place(Class<?> provider, int id, int width, int height) {
        return place(provider, id, size(width, height));
    }

    /** Places a widget with the launcher's options and lets the launcher ask for its first paint. */
    private View place(Class<?> provider, int id, Bundle options) {
        ComponentName cn = new ComponentName(app, provider);
        // The id must be bound to the provider before options and the update broadcast refer to
        // it, or the host has no view for it.
        shadowOf(manager).bindAppWidgetId(id, cn);
        manager.updateAppWidgetOptions(id, options);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Lets the broadcast reach the provider before the painted view is read.
        idle();
        return shadowOf(manager).getViewFor(id);
    }

    private View view(int id) {
        return shadowOf(manager).getViewFor(id);
    }

    private static int shown(View widget, int hit) {
        return widget.findViewById(hit).getVisibility();
    }

    private static String said(View widget, int hit) {
        return String.valueOf(widget.findViewById(hit).getContentDescription());
    }

    /**
     * Fails unless the click starts AppActivity, then answers the path it was asked to open, or
     * null when the intent carries none.
     */
    private String tap(View widget, int hit) {
        widget.findViewById(hit).performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("cg_path");
    }

    private static final String TODAY = "{'today':{'title':'Hoy','count':3,'lines':[{'t':'Ensayo','s':'Lengua',"
        + "'path':'/tasks/1'},{'t':'Sin ruta'},{'t':'Quiz','path':'/tasks/2'}]}}";

    @Test
    public void updateStoresTheDataAndRepaintsEveryPlacedWidget() throws Exception {
        start();
        View today = place(TodayWidget.class, 5, 300, 500);
        assertEquals("NorbeBex", said(today, R.id.widget_image));
        assertEquals(View.GONE, shown(today, R.id.hit_row1));
        place(WeekWidget.class, 6, 300, 500);

        // TODAY ends in a single "}}", so this adds a top-level week entry beside today.
        String json = q(TODAY.replace("}}", "},'week':{'title':'Semana'}}"));
        // The bridge argument is an object whose json field holds the data as a quoted JSON
        // string.
        resolved("Widgets", "update", "{\"json\":" + JSONObject.quote(json) + "}");
        assertEquals(json, app.getSharedPreferences("cg_widgets", Context.MODE_PRIVATE).getString("data", null));
        assertEquals("Ensayo", said(view(5), R.id.hit_row1));
        assertEquals("Semana", said(view(6), R.id.widget_image));
        // Without a json field the call is rejected with this message.
        assertEquals("Faltan los datos.", rejected("Widgets", "update", "{}"));
    }

    @Test
    public void listRowsWithAPathOpenTheAppThere() {
        store(TODAY);
        View w = place(TodayWidget.class, 5, 300, 500);
        assertEquals("Hoy", said(w, R.id.widget_image));
        assertEquals("Ensayo", said(w, R.id.hit_row1));
        assertEquals("/tasks/1", tap(w, R.id.hit_row1));
        // The second line has no path, so its row stays hidden and the third line lands in row 3.
        assertEquals(View.GONE, shown(w, R.id.hit_row2));
        assertEquals("/tasks/2", tap(w, R.id.hit_row3));
        assertEquals(View.GONE, shown(w, R.id.hit_row4));
        // The header and the root fall back to the dashboard because the today entry has no path
        // of its own.
        assertEquals("/dashboard", tap(w, R.id.hit_header));
        assertEquals("/dashboard", tap(w, R.id.widget_root));

        // Only the rows that fit are painted, and only those get a hit area.
        View small = place(TodayWidget.class, 8, 300, 130);
        // At 130 high the first row fits and the third does not, so the third row gets no hit
        // area.
        assertEquals(View.VISIBLE, shown(small, R.id.hit_row1));
        assertEquals(View.GONE, shown(small, R.id.hit_row3));
    }

    @Test
    public void severalLauncherSizesGetAViewEach() {
        store(TODAY);
        Bundle options = size(300, 500);
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
            new ArrayList<>(Arrays.asList(new SizeF(300, 500), new SizeF(300, 130))));
        View w = place(TodayWidget.class, 5, options);
        // The host shows the view for the smallest size, where one row fits.
        assertEquals(View.VISIBLE, shown(w, R.id.hit_row1));
        assertEquals(View.GONE, shown(w, R.id.hit_row3));
    }

    @Test
    public void weekShowsTodayThenTheTappedDay() {
        // Formatted in Locale.US so the day written into the data matches the device's current
        // date, which the widget opens on.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        store("{'week':{'title':'Semana','days':[{'iso':'2020-01-06','label':'L','caption':'Lunes 6',"
            + "'tasks':[{'t':'A','path':'/a'}]},{'iso':'" + today + "','label':'M','caption':'Hoy',"
            + "'tasks':[{'t':'B','path':'/b'},{'t':'C','path':'/c'}]}]}}");
        View w = place(WeekWidget.class, 6, 300, 500);
        assertEquals(View.VISIBLE, shown(w, R.id.hit_days));
        assertEquals("Lunes 6", said(w, R.id.hit_day1));
        assertEquals(View.VISIBLE, shown(w, R.id.hit_label));
        assertEquals("B", said(w, R.id.hit_row1));
        assertEquals("/c", tap(w, R.id.hit_row2));

        // A day tap starts no activity, so the test clicks and idles here instead of going through
        // tap.
        w.findViewById(R.id.hit_day1).performClick();
        idle();
        // The chosen day is kept per widget, under a key ending in the widget id 6.
        assertEquals("2020-01-06", app.getSharedPreferences("cg_widgets", Context.MODE_PRIVATE).getString("week_day_6", ""));
        // The tap repaints the widget, so the view is fetched again instead of reusing the old
        // one.
        w = view(6);
        assertEquals(View.GONE, shown(w, R.id.hit_label));
        assertEquals("/a", tap(w, R.id.hit_row1));
        assertEquals(View.GONE, shown(w, R.id.hit_row2));
    }

    @Test
    public void statAndActionsKinds() {
        store("{'pending':{'title':'Pendientes','value':'5','progress':40,'path':'/tasks','lines':[{'t':'x','path':'/x'}]},"
            + "'actions':{'actions':[{'label':'Chat','path':'/chat'},{'label':'Nueva'}]},"
            + "'today':{'kind':'actions'}}");
        View stat = place(PendingWidget.class, 5, 110, 110);
        assertEquals("Pendientes", said(stat, R.id.widget_image));
        // At 110x110 the stat kind paints no rows, even though the pending entry has a line.
        assertEquals(View.GONE, shown(stat, R.id.hit_row1));
        assertEquals("/tasks", tap(stat, R.id.hit_header));

        View actions = place(ActionsWidget.class, 6, 250, 60);
        assertEquals("Chat", said(actions, R.id.hit_action1));
        assertEquals("/chat", tap(actions, R.id.hit_action1));
        assertEquals("Nueva", said(actions, R.id.hit_action2));
        // The action without a path opens the new-course route.
        assertEquals("/courses?nuevo=1", tap(actions, R.id.hit_action2));
        // A third action, Tareas, is shown even though the data lists only two.
        assertEquals("Tareas", said(actions, R.id.hit_action3));
        assertEquals("/tasks", tap(actions, R.id.hit_action3));
        assertEquals("/dashboard", tap(actions, R.id.widget_root));

        // A kind in the data overrides the class's own.
        View overridden = place(TodayWidget.class, 7, 250, 60);
        // The today entry carries only a kind and no actions list; its first action reads IA, and
        // the row views are absent from the actions layout.
        assertEquals("IA", said(overridden, R.id.hit_action1));
        assertNull(overridden.findViewById(R.id.hit_row1));
    }

    @Test
    public void themeIsTheStoredOneElseTheBundledFile() {
        WidgetTheme bundled = WidgetTheme.load(app);
        assertFalse(bundled.dark);
        assertEquals(0xFFF6F8F1, bundled.c("bg", 0));
        SharedPreferences prefs = app.getSharedPreferences("cg_theme", Context.MODE_PRIVATE);
        prefs.edit().putString("theme", q("{'skin':'sky','w':{'c':{'bg':'#10203080'}}}")).commit();
        // A stored theme whose w block has no t object is not used, so the bundled background
        // comes back.
        assertEquals(0xFFF6F8F1, WidgetTheme.load(app).c("bg", 0));
        prefs.edit().putString("theme", q("{'skin':'sky','w':{'c':{'bg':'#10203080'},'t':{}}}")).commit();
        WidgetTheme stored = WidgetTheme.load(app);
        assertEquals("sky", stored.skin);
        // The stored colour is written as #RRGGBBAA; #10203080 reads as ARGB 0x80102030, with
        // alpha 80 moved to the top byte.
        assertEquals(0x80102030, stored.c("bg", 0));
    }

    @Test
    @Config(qualifiers = "night")
    public void nightUsesTheBundledDarkTheme() {
        WidgetTheme dark = WidgetTheme.load(app);
        assertTrue(dark.dark);
        // The night qualifier selects the dark bundled theme, with its own background.
        assertEquals(0xFF171A13, dark.c("bg", 0));
    }
}
