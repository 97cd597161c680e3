/*
 * Lets the page choose one of a fixed set of launcher icons, each one an activity-alias in this
 * package. set only records the requested id as want in the cg_app_icon preferences, and get
 * reports that id. applyPending, run from AppActivity.onStop, switches the aliases and then
 * records the id as applied. Because want is compared with applied, repeated onStop calls do
 * nothing once the two match.
 */
package org.norbebex.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Alternate launcher icons. Android swaps icons by toggling which
 * activity-alias is enabled; the change is recorded when asked and applied
 * when the app next leaves the foreground (AppActivity.onStop).
 */
@CapacitorPlugin(name = "AppIcon")
public class AppIconPlugin extends Plugin {
  private static final String PREFS = "cg_app_icon";
  private static final String DEFAULT_ID = "classic";
  private static final String DEFAULT_ALIAS = "MainActivity";
  private static final String CLASS_PREFIX = "org.norbebex.app.";
  // Icon id -> activity-alias class name.
  private static final Map<String, String> ICONS = new LinkedHashMap<>();
  static {
    ICONS.put("classic", DEFAULT_ALIAS);
    ICONS.put("bubble", "IconBubble");
    ICONS.put("glass", "IconGlass");
    ICONS.put("dot", "IconDot");
    ICONS.put("paper", "IconPaper");
    ICONS.put("sky", "IconSky");
    ICONS.put("lavender", "IconLavender");
    ICONS.put("cherry", "IconCherry");
    ICONS.put("mono", "IconMono");
    ICONS.put("forest", "IconForest");
    ICONS.put("ocean", "IconOcean");
    ICONS.put("sand", "IconSand");
    ICONS.put("frosted", "IconFrosted");
    ICONS.put("phosphor", "IconPhosphor");
    ICONS.put("material_light", "IconMaterialLight");
    ICONS.put("material_dark", "IconMaterialDark");
  }

  @PluginMethod
  public void get(PluginCall call) {
    // The icon that was asked for, which may not be applied yet.
    JSObject r = new JSObject();
    r.put("id", prefs(getContext()).getString("want", DEFAULT_ID));
    call.resolve(r);
  }

  @PluginMethod
  public void set(PluginCall call) {
    // A missing id defaults to an empty string, which is not a key, so it is rejected like any
    // unknown id.
    String id = call.getString("id", "");
    if (!ICONS.containsKey(id)) { call.reject("unknown_icon"); return; }
    prefs(getContext()).edit().putString("want", id).apply();
    call.resolve();
  }

  /** Enables the alias of the wanted icon and disables all others, if it
   *  differs from the one already applied. Called from onStop. */
  static void applyPending(Context context) {
    SharedPreferences p = prefs(context);
    String want = p.getString("want", DEFAULT_ID);
    // Both values default to classic, so nothing changes until set has stored a different id.
    if (want.equals(p.getString("applied", DEFAULT_ID))) return;
    String enable = ICONS.get(want);
    // A stored want that is not a key in ICONS leaves every alias unchanged and applied unwritten.
    if (enable == null) return;
    PackageManager pm = context.getPackageManager();
    // The new alias is enabled before the others are disabled, so at no point are all launcher
    // entries off.
    setState(context, pm, enable, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    for (String alias : ICONS.values()) {
      if (!alias.equals(enable))
        setState(context, pm, alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }
    // applied is written only after every switch, so if PackageManager throws, want and applied
    // still differ and the next onStop tries again.
    p.edit().putString("applied", want).apply();
  }

  private static void setState(Context context, PackageManager pm, String alias, int state) {
    // DONT_KILL_APP keeps the process running through the component change.
    pm.setComponentEnabledSetting(
        new ComponentName(context.getPackageName(), CLASS_PREFIX + alias),
        state, PackageManager.DONT_KILL_APP);
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
