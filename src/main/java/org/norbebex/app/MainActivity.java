/*
 * Hosts the Capacitor bridge and routes outside input into its WebView. onCreate registers
 * plugins, restores the saved background color, reapplies the stored theme on the offline page and
 * handles the launching intent. onNewIntent repeats that intent handling for later intents. Back
 * presses first consult the page's __cgBack hook.
 */
package org.norbebex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

/**
 * Activity host de NorbeBex: registra los plugins nativos, aplica el
 * fondo guardado y reenvia enlaces profundos y rutas de widgets a la web.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Los plugins propios se registran antes de arrancar el bridge.
        registerPlugin(PrinterPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        registerPlugin(WidgetPlugin.class);
        registerPlugin(AppLinkPlugin.class);
        registerPlugin(PushPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the bridge's WebView exists and gets the color too.
        applySavedBackground();

        // En la pantalla offline se aplica el tema guardado en cg_theme.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                String url = webView.getUrl();
                if (url != null && url.contains("offline.html")) {
                    String theme = getSharedPreferences("cg_theme", MODE_PRIVATE)
                            .getString("theme", "");
                    if (!theme.isEmpty()) {
                        // JSONObject.quote turns the theme into an escaped JS string literal. The
                        // guard makes the call do nothing when the page lacks __cgApplyTheme.
                        webView.evaluateJavascript(
                                "window.__cgApplyTheme&&window.__cgApplyTheme(" + JSONObject.quote(theme) + ")",
                                null);
                    }
                }
            }
        });

        forwardLink(getIntent());
        openWidgetPath(getIntent());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge().getWebView();
                // The script result arrives JSON-encoded, so "true" comes back as "\"true\"" and
                // means the page handled back. "exit", or no WebView history, sends the task to
                // the background instead of finishing; otherwise the WebView goes back one step.
                webView.evaluateJavascript("(function(){try{return window.__cgBack?window.__cgBack():''}catch(e){return ''}})()", result -> {
                    if ("\"true\"".equals(result)) return;
                    if ("\"exit\"".equals(result) || !webView.canGoBack()) moveTaskToBack(true);
                    else webView.goBack();
                });
            }
        });
    }

    /**
     * Cookies are flushed when leaving the foreground so the session survives the process being
     * killed.
     */
    @Override public void onPause()  { super.onPause();  CookieManager.getInstance().flush(); }
    @Override public void onStop()   { super.onStop();   CookieManager.getInstance().flush(); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        forwardLink(intent);
        openWidgetPath(intent);
    }

    private void applySavedBackground() {
        SharedPreferences prefs = getSharedPreferences("cg_theme", MODE_PRIVATE);
        String hex = prefs.getString("background", null);
        if (hex == null) return;
        try {
            int color = Color.parseColor(hex);
            getWindow().getDecorView().setBackgroundColor(color);
            getWindow().setStatusBarColor(color);
            getWindow().setNavigationBarColor(color);
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().setBackgroundColor(color);
            }
            WindowInsetsControllerCompat insets =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            // "dark" defaults to true, which gives light bar icons.
            boolean dark = prefs.getBoolean("dark", true);
            insets.setAppearanceLightStatusBars(!dark);
            insets.setAppearanceLightNavigationBars(!dark);
        } catch (Exception ignore) {
            // Un color malformado no debe impedir abrir la app.
        }
    }

    private void openWidgetPath(Intent intent) {
        if (intent == null) return;
        String path = intent.getStringExtra(CgWidget.EXTRA_PATH);
        // The extra is removed once read, so a reused intent does not load the route again.
        intent.removeExtra(CgWidget.EXTRA_PATH);
        // Accepts only paths starting with a single "/"; null, relative and "//" paths are
        // dropped, as is everything before the bridge exists.
        if (path == null || !path.startsWith("/") || path.startsWith("//") || getBridge() == null) return;
        // Trailing slashes are trimmed, so a base ending "app/" joined with "/tasks" gives
        // "app/tasks".
        String base = getBridge().getAppUrl().replaceAll("/+$", "");
        WebView webView = getBridge().getWebView();
        webView.post(() -> webView.loadUrl(base + path));
    }

    private void forwardLink(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        // Only the app's own custom scheme is forwarded; other data URIs are ignored.
        if (!getString(R.string.custom_url_scheme).equals(intent.getScheme())) return;
        String url = intent.getData().toString();
        // The URL is stored before the bridge check, so it is kept even when the page cannot be
        // told yet.
        AppLinkPlugin.remember(url);
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Posted to the WebView's thread, with the URL quoted as a JS string in the event detail.
        getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('cg-deeplink',{detail:" + JSONObject.quote(url) + "}))", null));
    }
}
