package org.norbebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {

    // SharedPreferences con el tema, el color de fondo y si es oscuro; los widgets
    // se refrescan al cambiar de tema.
    static final String PREFS = "cg_theme";

    // El tema guardado por setColors (vacío si aún no hay ninguno).
    @PluginMethod
    public void getTheme(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("theme", getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("theme", ""));
        call.resolve(ret);
    }

    // Pinta el color recibido en la barra de estado, en la de navegación y en el
    // fondo de la ventana. Si llega el tema, lo guarda y refresca los widgets SOLO
    // si cambió.
    @PluginMethod
    public void setColors(PluginCall call) {
        String color = call.getString("color");
        // Boolean.TRUE.equals also covers a null from getBoolean, so a missing flag means a light
        // background.
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        // Only the color is required. Without a theme nothing is saved and the widgets are not
        // refreshed.
        if (color == null) {
            call.reject("Falta el color.");
            return;
        }
        String theme = call.getString("theme");
        if (theme != null) {
            SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Read before the write below; otherwise same would always be true and the widgets
            // would never refresh.
            boolean same = theme.equals(p.getString("theme", ""));
            // Theme, background and dark are saved together, and only when a theme arrives. This
            // happens before the color is parsed, so an unparseable color is still stored.
            p.edit().putString("theme", theme).putString("background", color)
                .putBoolean("dark", dark).apply();
            // El color de los widgets depende del tema: refresca SOLO cuando cambia.
            if (!same) CgWidget.refreshAll(getContext());
        }
        // Window changes run on the UI thread. The call resolves or rejects from inside, after
        // painting.
        getActivity().runOnUiThread(() -> {
            try {
                // parseColor throws on an unrecognised string. The catch below rejects with its
                // message.
                int c = Color.parseColor(color);
                // El mismo color va en la parte superior y en la inferior.
                Window window = getActivity().getWindow();
                window.setBackgroundDrawable(new ColorDrawable(c));
                window.getDecorView().setBackgroundColor(c);
                window.setStatusBarColor(c);
                window.setNavigationBarColor(c);
                // Alto contraste: ícono/texto claros sobre fondo oscuro.
                WindowInsetsControllerCompat ctl =
                    WindowCompat.getInsetsController(window, window.getDecorView());
                // A light appearance means dark icons, so a dark background needs false.
                ctl.setAppearanceLightStatusBars(!dark);
                ctl.setAppearanceLightNavigationBars(!dark);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // El color de acento del sistema (Material You): Android 12+ lo expone en sus
    // paletas y se lee el tono 600 de la paleta primaria. Antes de Android 12 se
    // devuelve vacío.
    @PluginMethod
    public void getDynamicColor(PluginCall call) {
        JSObject ret = new JSObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int c = getContext().getColor(android.R.color.system_accent1_600);
            // Drops the alpha byte and prints six hex digits, e.g. 0xFF1A73E8 becomes "#1A73E8".
            ret.put("color", String.format("#%06X", c & 0xFFFFFF));
        } else {
            // An empty string is the "no system color" answer.
            ret.put("color", "");
        }
        call.resolve(ret);
    }
}
