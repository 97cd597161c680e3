/*
 * Exposes one page-callable method, schedule. It rejects when the json option is absent. Otherwise
 * it passes the string and the app context to ReminderReceiver.schedule and resolves with that
 * call's return value under "armed".
 */
package org.norbebex.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Hands the page's reminder list, a JSON string like Widgets.update takes, to ReminderReceiver. */
@CapacitorPlugin(name = "Reminders")
public class RemindersPlugin extends Plugin {

    @PluginMethod
    public void schedule(PluginCall call) {
        String json = call.getString("json");
        // Only null is rejected here, so an empty or malformed string still goes on to
        // ReminderReceiver.
        if (json == null) { call.reject("Faltan los datos."); return; }
        JSObject r = new JSObject();
        r.put("armed", ReminderReceiver.schedule(getContext(), json));
        call.resolve(r);
    }
}
