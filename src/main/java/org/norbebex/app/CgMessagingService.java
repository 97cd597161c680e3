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

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Notificación local con cada push de FCM.
 *
 * Toma title/body/url de los datos del mensaje (o, si falta el título, del
 * bloque "notification"). Tocar la notificación abre AppActivity y, si vino
 * `url` (ruta "/..."), le pasa esa ruta.
 */
public class CgMessagingService extends FirebaseMessagingService {

    /** Canal de importancia alta (heads-up: banner + sonido) para los avisos. */
    static final String CHANNEL = "avisos";

    /**
     * Returns early below Android 8, without a manager, or when the channel already exists, so it
     * is safe to call before every notification. A channel's importance is fixed once created, so
     * changing IMPORTANCE_HIGH only affects new installs.
     */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
            ctx.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(ctx.getString(R.string.push_channel_desc));
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        String title = d.get("title");
        // Body may stay null even when a title exists.
        String body = d.get("body");
        // Fallback: si el push vino con bloque notification explícito, usarlo.
        if (title == null && message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }
        if (title == null) return;                       // sin contenido, no molestar
        String url = d.get("url");

        ensureChannel(this);
        Intent open = new Intent(this, AppActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only app-relative paths pass; "//" would start a protocol-relative host, so it is
        // dropped.
        if (url != null && url.startsWith("/") && !url.startsWith("//"))
            open.putExtra("cg_path", url);
        // Masking the sign bit keeps the value non-negative. It is both request code and
        // notification id, so each push gets its own entry and intent, unless two arrive in the
        // same millisecond.
        int code = (int) (System.currentTimeMillis() & 0x7fffffff);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent pi = PendingIntent.getActivity(this, code, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_cg)
            .setColor(0xff99ba64)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)   // heads-up antes de Android 8
            .setAutoCancel(true)
            .setContentIntent(pi);
        // The large icon is optional; a null logo is skipped.
        Bitmap logo = WidgetPainter.logo(this, false);
        if (logo != null) b.setLargeIcon(logo);
        try { NotificationManagerCompat.from(this).notify(code, b.build()); }
        catch (SecurityException se) { /* sin permiso POST_NOTIFICATIONS: silencio */ }
    }

    /**
     * Only a flag is stored; the new token itself is not kept here.
     */
    @Override
    public void onNewToken(String token) {
        // Marca el token como desactualizado.
        getSharedPreferences("cg_push", MODE_PRIVATE).edit().putBoolean("stale", true).apply();
    }
}
