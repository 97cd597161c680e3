package org.norbebex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Tipografías de los widgets, cargadas desde los assets del APK (public/fonts/).
// Si una familia no está empaquetada, se cae a Plus Jakarta Sans y, en último
// recurso, a la del sistema.
//
// La mayoría son variables (un solo fichero con el eje de peso "wght"); las que no
// lo son vienen en peso único y se cargan con su .ttf directamente.

final class WidgetFonts {
    private WidgetFonts() {}

    // Nombre de familia (minúsculas) → fichero en public/fonts/.
    private static final Map<String, String> FILES = new HashMap<>();
    static {
        // Keys must be lowercase because resolve lowercases each family name before the lookup.
        FILES.put("plus jakarta sans", "plus-jakarta-sans.ttf");
        FILES.put("inter", "inter.ttf");
        FILES.put("google sans flex", "google-sans-flex.ttf");
        FILES.put("nunito", "nunito.ttf");
        FILES.put("fraunces", "fraunces.ttf");
        FILES.put("cormorant garamond", "cormorant-garamond-italic.ttf");
        FILES.put("dm serif display", "dm-serif-display.ttf");
        FILES.put("doto", "doto.ttf");
        FILES.put("outfit", "outfit.ttf");
        FILES.put("space grotesk", "space-grotesk.ttf");
        FILES.put("jetbrains mono", "jetbrains-mono.ttf");
        // Space Mono viene en dos ficheros estáticos (400 y 700): el marcador se
        // resuelve al fichero según el peso pedido.
        FILES.put("space mono", "space-mono");
    }

    // Los ficheros que NO son variables (peso único): no se les aplica el eje "wght".
    private static final String[] STATIC = {
        "dm-serif-display.ttf",
        "space-mono-400.ttf",
        "space-mono-700.ttf",
    };

    /**
     * Never evicted. Access is guarded by resolve being synchronized.
     */
    private static final Map<String, Typeface> CACHE = new HashMap<>();

    // Resuelve una cadena de fuentes CSS a un Typeface al peso y estilo dados.
    // Recorre las familias en orden y se queda con la primera que esté empaquetada
    // o sea una genérica del sistema.
    static synchronized Typeface resolve(Context c, String stack, int weight, boolean italic) {
        // Uses the raw stack, so stacks differing only in spacing or quotes are cached separately.
        String key = stack + "|" + weight + "|" + italic;
        Typeface cached = CACHE.get(key);
        if (cached != null) return cached;

        Typeface result = null;
        for (String part : stack.split(",")) {
            // E.g. " 'Plus Jakarta Sans'" becomes "plus jakarta sans".
            String name = part.trim().replace("\"", "").replace("'", "").toLowerCase(Locale.ROOT);
            if (name.isEmpty() || name.endsWith("fallback")) continue;
            String file = FILES.get(name);
            if (file == null) {
                // Genérica del sistema (sans-serif, serif/georgia, monospace).
                Typeface generic = generic(name, weight, italic);
                // A known generic ends the search even if later families are packaged.
                if (generic != null) { result = generic; break; }
                continue;
            }
            // Space Mono no es multipeso: se elige el fichero estático al peso pedido.
            if ("space-mono".equals(file)) file = weight >= 600 ? "space-mono-700.ttf" : "space-mono-400.ttf";
            result = load(c, file, weight, italic);
            // A missing or unreadable file moves on to the next family.
            if (result != null) break;
        }

        // Ninguna de la cadena: la principal de la app y, si falla, la del sistema.
        if (result == null) result = load(c, "plus-jakarta-sans.ttf", weight, italic);
        // Guarantees a non-null result, so the cache never stores null.
        if (result == null) result = Typeface.DEFAULT;

        CACHE.put(key, result);
        return result;
    }

    // Familia genérica del sistema a partir de su nombre de CSS (sans-serif, serif,
    // monospace…); null si no es una de ellas.
    private static Typeface generic(String name, int weight, boolean italic) {
        Typeface family;
        if (name.equals("sans-serif")) family = Typeface.SANS_SERIF;
        else if (name.equals("serif") || name.equals("georgia")) family = Typeface.SERIF;
        else if (name.equals("monospace") || name.equals("ui-monospace")) family = Typeface.MONOSPACE;
        else return null; // genérica desconocida: la decide la cadena
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The weight is clamped to 1..1000, e.g. 1200 becomes 1000.
            return Typeface.create(family, Math.max(1, Math.min(1000, weight)), italic);
        }
        return Typeface.create(family, style(weight, italic));
    }

    // Carga el fichero de assets/public/fonts/<file> al peso y estilo pedidos. En
    // API 26+ se usa Typeface.Builder con el peso y, en las variables, el eje "wght";
    // si no, se crea desde el asset con el estilo del sistema.
    private static Typeface load(Context c, String file, int weight, boolean italic) {
        String path = "public/fonts/" + file;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Typeface.Builder b = new Typeface.Builder(c.getAssets(), path)
                    .setWeight(Math.max(1, Math.min(1000, weight)))
                    .setItalic(italic);
                boolean isStatic = false;
                for (String s : STATIC) if (s.equals(file)) { isStatic = true; break; }
                if (!isStatic) {
                    // Variable: pedir el eje "wght".
                    b.setFontVariationSettings("'wght' " + weight);
                }
                Typeface t = b.build();
                // A null build falls through to createFromAsset below.
                if (t != null) return t;
            }
            // Before API 26, or after a null build, only the system styles apply (see style).
            return Typeface.create(Typeface.createFromAsset(c.getAssets(), path), style(weight, italic));
        } catch (Exception ignore) {
            return null; // fichero ausente o ilegible: que decida la cadena
        }
    }

    // Estilo del sistema para los ficheros de un solo peso (Typeface.create).
    private static int style(int weight, boolean italic) {
        // Same 600 threshold as the Space Mono file choice in resolve.
        boolean bold = weight >= 600;
        if (bold && italic) return Typeface.BOLD_ITALIC;
        if (bold) return Typeface.BOLD;
        if (italic) return Typeface.ITALIC;
        return Typeface.NORMAL;
    }
}
