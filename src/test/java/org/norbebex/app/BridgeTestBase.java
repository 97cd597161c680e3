package org.norbebex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/** Starts AppActivity as the launcher does and calls its plugins the way the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    private int calls;

    /** Host stand-in: Android hands an explicit broadcast only to its component, but Robolectric
     *  also hands it to every receiver whose filter matches its action. The widget providers all
     *  share APPWIDGET_UPDATE, so here they take only the broadcasts addressed to them. */
    @Before
    public void explicitWidgetBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (!(w.broadcastReceiver instanceof CgWidget)) continue;
            app.unregisterReceiver(w.broadcastReceiver);
            app.registerReceiver(w.broadcastReceiver, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Before
    public void webViewPackage() {
        // Host stand-in: Capacitor checks the installed WebView's version; Robolectric has none.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** The launcher's intent, through the .MainActivity alias. */
    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), "org.norbebex.app.MainActivity");
    }

    protected AppActivity start(Intent intent) {
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected AppActivity start() {
        return start(launcherIntent());
    }

    protected ShadowWebView webView() {
        return shadowOf(activity.getBridge().getWebView());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<String> scripts() {
        return ((ShadowLoadedWebView) Shadow.extract(activity.getBridge().getWebView())).scripts;
    }

    /** The result inside a window.Capacitor.fromNative(...) script. */
    protected static JSONObject reply(String js) throws Exception {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** How many widget repaints the app has asked for. */
    protected static int widgetUpdates() {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) n++;
        return n;
    }

    /** Posts a call as native-bridge.js does; answers its callback id. */
    protected String send(String plugin, String method, String options) {
        String id = "t" + (++calls);
        MessageHandler handler = (MessageHandler) webView().getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for the result that goes back to the page for that call. */
    protected JSONObject answer(String id) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (String js : scripts()) {
                if (js.contains("\"callbackId\":\"" + id + "\"")) {
                    return reply(js);
                }
            }
            Thread.sleep(5);
        }
        fail("no answer to " + id);
        return null;
    }

    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(send(plugin, method, options));
    }

    /** The data of a resolved call. */
    protected JSONObject resolved(String plugin, String method, String options) throws Exception {
        JSONObject result = call(plugin, method, options);
        assertTrue(result.toString(), result.getBoolean("success"));
        return result.optJSONObject("data");
    }

    /** The message of a rejected call. */
    protected String rejected(String plugin, String method, String options) throws Exception {
        JSONObject result = call(plugin, method, options);
        assertFalse(result.toString(), result.getBoolean("success"));
        return result.getJSONObject("error").getString("message");
    }
}
