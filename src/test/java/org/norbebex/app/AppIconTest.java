/*
 * Checks that the AppIcon plugin reports and validates icon ids through the bridge, and that a
 * chosen icon changes no activity-alias until the activity stops. After that stop, exactly one
 * alias is enabled, so the launcher resolves to it. Once applied, a later stop leaves any
 * hand-made alias change in place.
 */
package org.norbebex.app;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;

/** The launcher icon, switched through its activity-aliases when the app leaves the screen. */
public class AppIconTest extends BridgeTestBase {
    /**
     * Every alias that the loop after stop checks, one by one, for enabled or disabled.
     */
    private static final String[] ALIASES = {"MainActivity", "IconBubble", "IconGlass", "IconDot", "IconPaper",
        "IconSky", "IconLavender", "IconCherry", "IconMono", "IconForest", "IconOcean", "IconSand", "IconFrosted",
        "IconPhosphor", "IconMaterialLight", "IconMaterialDark"};

    /**
     * Answers the package manager's enabled setting for an alias, given by its fully qualified
     * class name.
     */
    private int state(String alias) {
        return activity.getPackageManager().getComponentEnabledSetting(
            new ComponentName(activity, "org.norbebex.app." + alias));
    }

    private String launcherEntry() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        // Lists this package's launcher activities and requires exactly one, so two enabled
        // aliases would fail the test here.
        ResolveInfo only = activity.getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(1, activity.getPackageManager().queryIntentActivities(main, 0).size());
        return only.activityInfo.name;
    }

    @Test
    public void setThenStopEnablesThatAliasAlone() throws Exception {
        start();
        assertEquals("org.norbebex.app.MainActivity", launcherEntry());
        assertEquals("classic", resolved("AppIcon", "get", "{}").getString("id"));
        assertEquals("unknown_icon", rejected("AppIcon", "set", "{\"id\":\"neon\"}"));
        resolved("AppIcon", "set", "{\"id\":\"ocean\"}");
        assertEquals("ocean", resolved("AppIcon", "get", "{}").getString("id"));
        // Setting the icon alone leaves IconOcean in its default state; the switch is still
        // pending.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("IconOcean"));

        // Stopping is what applies the pending icon: IconOcean is enabled and every other alias is
        // disabled.
        controller.pause().stop();
        for (String alias : ALIASES) {
            assertEquals(alias, alias.equals("IconOcean") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(alias));
        }
        assertEquals("org.norbebex.app.IconOcean", launcherEntry());

        // Once applied, a later stop leaves the aliases as they are.
        activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, "org.norbebex.app.IconSky"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // IconSky was enabled by hand just before this; if the second stop applied ocean again,
        // IconSky would be disabled.
        controller.restart().resume().pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("IconSky"));
    }
}
