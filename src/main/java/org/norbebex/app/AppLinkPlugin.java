package org.norbebex.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Puente JS - Android: abrir enlaces fuera y leer la URL con la que se abrió la app.
 */
@CapacitorPlugin(name = "AppLink")
public class AppLinkPlugin extends Plugin {

    /** URL pendiente recibida antes de que el WebView la pidiera. */
    private static String pending;

    /**
     * Kept static so it outlives plugin instances; a newer URL replaces one not yet read.
     */
    static void remember(String url) { pending = url; }

    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        // Only https links leave the app; null and every other scheme are rejected before any
        // intent is built.
        if (url == null || !url.startsWith("https://")) {
            call.reject("Dirección no válida.");
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context may not be an activity, and starting one from outside an
        // activity requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void getPending(PluginCall call) {
        JSObject out = new JSObject();
        // Returns an empty string, never null, when nothing is pending.
        out.put("url", pending == null ? "" : pending);
        pending = null; // consumir: no reaplicar la misma URL en la siguiente llamada
        call.resolve(out);
    }

    /**
     * Versión de la app: versionName + versionCode del paquete.
     */
    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject out = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            out.put("versionName", pi.versionName);
            out.put("versionCode", pi.getLongVersionCode());
        } catch (Exception e) {
            out.put("versionName", "");
            out.put("versionCode", 0);
        }
        call.resolve(out);
    }
}
