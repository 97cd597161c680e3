package org.norbebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Widget theme tokens read from JSON: first the active theme stored in the
 * `cg_theme` prefs file, then the bundled light/dark raw resource matching the
 * system night mode, then built-in defaults.
 */
final class WidgetTheme {
  /** Style bundle for one text role, straight from the `t` object. */
  static final class Text {
    String families;  // raw CSS family list, e.g. "\"JetBrains Mono\", monospace"
    int weight;
    boolean italic;
    float size;
    float tracking;   // `ls` token
    String transform; // `tt` token, "none" by default
    int color;
    int glow;         // `#RRGGBBAA`, 0 when the token doesn't glow
    float glowBlur;
  }

  /** Surface box (card/row/btn) role, straight from the corresponding `w` object. */
  static final class Box {
    int bg;
    float radius;
    float borderWidth;
    int borderColor;
    float height;
  }

  String skin = "classic";
  boolean dark;
  String lang = "es";
  /** `w.c` — named colors, keyed exactly as in the JSON. */
  JSONObject colors = new JSONObject();
  /** `w.hair.w` — width of the hairline drawn with `hairColor`. */
  float hairWidth = 1f;
  int hairColor;
  Text title, count, label, todayLabel, dayLabel, dayNum, rowTitle, rowSub, value, caption, empty, button;
  Box card, row, btn;

  /** Resolves `w.c.<key>` to an ARGB int, falling back to `fallback` for any
   *  key the JSON doesn't have or can't be parsed. */
  int c(String key, int fallback) {
    return color(colors.optString(key, ""), fallback);
  }
  boolean has(String key) {
    return colors.has(key);
  }

  /** Reads the active theme from the `cg_theme` prefs; falls through to the
   *  bundled skin file for the current OS light/dark mode, then to defaults. */
  static WidgetTheme load(Context c) {
    SharedPreferences prefs = c.getSharedPreferences("cg_theme", Context.MODE_PRIVATE);
    WidgetTheme active = parse(prefs.getString("theme", ""));
    if (active != null) return active;
    boolean night = (c.getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    WidgetTheme t = parse(raw(c, night ? R.raw.widget_theme_dark : R.raw.widget_theme_light));
    return t != null ? t : new WidgetTheme();
  }

  static WidgetTheme parse(String json) {
    try {
      // An empty or malformed string throws here and is caught below as null. The empty prefs
      // default relies on this.
      JSONObject root = new JSONObject(json);
      JSONObject w = root.optJSONObject("w");
      // A missing "w" gives null, so load() moves on to the next source.
      if (w == null) return null;
      WidgetTheme th = new WidgetTheme();
      th.skin = root.optString("skin", "classic");
      th.dark = root.optBoolean("dark", false);
      th.lang = root.optString("lang", "es");
      th.colors = w.optJSONObject("c") != null ? w.optJSONObject("c") : new JSONObject();
      JSONObject hair = w.optJSONObject("hair");
      th.hairWidth = hair != null ? (float) hair.optDouble("w", 1) : 1f;
      th.hairColor = color(hair != null ? hair.optString("c") : "", 0x1F000000);
      // Unlike the other sections, a missing "t" object throws here, and the whole theme parses to
      // null.
      JSONObject t = w.getJSONObject("t");
      th.title = text(t.optJSONObject("title"));
      th.count = text(t.optJSONObject("count"));
      th.label = text(t.optJSONObject("label"));
      th.todayLabel = text(t.optJSONObject("todayLabel"));
      th.dayLabel = text(t.optJSONObject("dayLabel"));
      th.dayNum = text(t.optJSONObject("dayNum"));
      th.rowTitle = text(t.optJSONObject("rowTitle"));
      th.rowSub = text(t.optJSONObject("rowSub"));
      th.value = text(t.optJSONObject("value"));
      th.caption = text(t.optJSONObject("caption"));
      th.empty = text(t.optJSONObject("empty"));
      th.button = text(t.optJSONObject("button"));
      th.card = box(w.optJSONObject("card"));
      th.row = box(w.optJSONObject("row"));
      th.btn = box(w.optJSONObject("btn"));
      return th;
    } catch (Exception e) {
      return null;
    }
  }

  private static Text text(JSONObject o) {
    Text x = new Text();
    // An absent role is read from an empty object, so every Text field gets its default and no
    // role field is ever null.
    if (o == null) o = new JSONObject();
    x.families = o.optString("fam", "\"Plus Jakarta Sans\"");
    x.weight = o.optInt("w", 400);
    x.italic = o.optBoolean("i", false);
    x.size = (float) o.optDouble("size", 14);
    x.tracking = (float) o.optDouble("ls", 0d);
    x.transform = o.optString("tt", "none");
    x.color = color(o.optString("color"), 0xFF000000);
    x.glow = color(o.optString("glow"), 0);
    x.glowBlur = (float) o.optDouble("glowBlur", 0d);
    return x;
  }

  private static Box box(JSONObject o) {
    Box x = new Box();
    // Same as text(): a missing box gets all default values instead of null.
    if (o == null) o = new JSONObject();
    x.bg = color(o.optString("bg"), 0xFFFFFFFF);
    x.radius = (float) o.optDouble("r", 20d);
    x.borderWidth = (float) o.optDouble("bw", 0d);
    x.borderColor = color(o.optString("bc"), 0);
    x.height = (float) o.optDouble("h", 40d);
    return x;
  }

  /** `#RRGGBBAA` (alpha last, unlike Android's `#AARRGGBB`, hence not a plain
   *  `Color.parseColor`) or `#RRGGBB` → ARGB int. Any other shape falls back. */
  static int color(String s, int fallback) {
    // An empty or missing token has no "#", so it returns the fallback here without parsing.
    if (s == null || !s.startsWith("#")) return fallback;
    try {
      if (s.length() == 9) {
        // Eight hex digits can go past Integer.MAX_VALUE, so they are parsed as a long. For
        // example, "#11223380" gives rgb 0x112233 and alpha 0x80, and the result is 0x80112233.
        // Bad hex digits throw and end in the fallback.
        long v = Long.parseLong(s.substring(1), 16); // RGBA
        int rgb = (int) (v >> 8);
        int a = (int) (v & 0xFF);
        return (a << 24) | rgb;
      }
      // A six-digit value has no alpha, so Color.parseColor makes it fully opaque.
      if (s.length() == 7) return Color.parseColor(s);
    } catch (Exception ignored) {
    }
    return fallback;
  }

  private static String raw(Context c, int res) {
    try (InputStream in = c.getResources().openRawResource(res);
         Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
      // An empty resource gives "", which parse() rejects, so load() falls back to defaults.
      return sc.hasNext() ? sc.next() : "";
    } catch (Exception e) {
      return "";
    }
  }
}
