/*
 * Exposes Firebase Cloud Messaging to the web page as the Capacitor plugin "Push". status reports
 * three things: whether any Firebase app exists, the notification permission as granted, denied or
 * prompt, and the "stale" flag in the "cg_push" preferences. register runs in order: configuration
 * check, then the Android 13+ permission dialog if needed, then token. unregister deletes the
 * local token. Only a successful token fetch clears the stale flag.
 */
package org.norbebex.app;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

// NorbeBex · notificaciones push (FCM): es el único punto del plugin que toca
// Firebase. Si Firebase no está inicializado, el plugin reporta available:false.
@CapacitorPlugin(
    name = "Push",
    permissions = @Permission(
        strings = {Manifest.permission.POST_NOTIFICATIONS},
        alias = "notifications"
    )
)
public class PushPlugin extends Plugin {

    // Firebase está disponible si la plataforma ya inicializó alguna app.
    static boolean configured(Context context) {
        try {
            return !FirebaseApp.getApps(context).isEmpty();
        } catch (Exception e) {
            // Any exception from getApps counts as not configured, so status reports available
            // false instead of failing.
            return false;
        }
    }

    private String permission() {
        // Only Android 13+ has a runtime permission to query; otherwise the app-level notification
        // switch decides, so "prompt" never appears there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionState st = getPermissionState("notifications");
            if (st == PermissionState.GRANTED) return "granted";
            if (st == PermissionState.DENIED) return "denied";
            return "prompt";
        }
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
            ? "granted" : "denied";
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("available", configured(getContext()));
        r.put("permission", permission());
        // Set by CgMessagingService.onNewToken: the page's token is out of date until it registers.
        r.put("stale", getContext().getSharedPreferences("cg_push", Context.MODE_PRIVATE).getBoolean("stale", false));
        call.resolve(r);
    }

    @PluginMethod
    public void register(PluginCall call) {
        if (!configured(getContext())) { call.reject("not_configured"); return; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The string must match the @PermissionCallback method's name; Capacitor hands the
            // same call to it once the dialog closes.
            requestPermissionForAlias("notifications", call, "afterPermission");
            return;
        }
        token(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        if (getPermissionState("notifications") == PermissionState.GRANTED) token(call);
        else call.reject("denied");
    }

    private void token(PluginCall call) {
        // The channel is ensured on every path that reaches a token, including the one after the
        // permission dialog.
        CgMessagingService.ensureChannel(getContext());
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // On failure or a null token the stale flag is left set, so status keeps reporting
            // stale until a later fetch succeeds.
            if (!task.isSuccessful() || task.getResult() == null) { call.reject("token"); return; }
            getContext().getSharedPreferences("cg_push", Context.MODE_PRIVATE).edit().remove("stale").apply();
            JSObject r = new JSObject();
            r.put("token", task.getResult());
            call.resolve(r);
        });
    }

    @PluginMethod
    public void unregister(PluginCall call) {
        // Solo se invalida el token local para que deje de recibir.
        if (!configured(getContext())) { call.resolve(); return; }
        // The listener ignores the task's outcome, so the call resolves even if deletion fails.
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(t -> call.resolve());
    }
}
