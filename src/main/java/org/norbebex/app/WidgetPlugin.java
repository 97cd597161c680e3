/*
 * Stores the page's JSON string unchanged under "data" in the "cg_widgets" preferences, replacing
 * the previous value, then calls CgWidget.refreshAll. A missing json rejects before anything is
 * written.
 */
package org.norbebex.app;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Widgets")
public class WidgetPlugin extends Plugin {

    @PluginMethod
    public void update(PluginCall call) {
        String json = call.getString("json");
        if (json == null) { call.reject("Faltan los datos."); return; }
        Context c = getContext();
        c.getSharedPreferences("cg_widgets", Context.MODE_PRIVATE)
            .edit().putString("data", json).apply();
        CgWidget.refreshAll(c);
        call.resolve();
    }
}
