/*
 * Starts the Capacitor host with the app's plugins, restores the saved theme colours, and turns
 * incoming intents into page navigation. Both onCreate and onNewIntent pass each intent to
 * forwardLink, which hands links in the custom scheme to AppLinkPlugin and to the page, and to
 * openWidgetPath, which loads a same-origin path from the cg_path extra. The cg_theme preferences
 * supply both the native background and the theme for the bundled offline page. Back presses go to
 * window.__cgBack first, and only then to WebView history or to the background.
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
 * Hosts the Capacitor bridge and forwards deep links / home-widget paths
 * into the already-running page.
 */
public class AppActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Custom plugins register before super.onCreate.
    registerPlugin(PrinterPlugin.class);
    registerPlugin(SpeechPlugin.class);
    registerPlugin(SystemBarsPlugin.class);
    registerPlugin(WidgetPlugin.class);
    registerPlugin(AppLinkPlugin.class);
    registerPlugin(PushPlugin.class);
    registerPlugin(AppIconPlugin.class);
    registerPlugin(RemindersPlugin.class);
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate so the bridge's WebView can be tinted as well, and is posted so it
    // comes after the start-up style of Capacitor's own SystemBars plugin, which it overrides.
    getBridge().executeOnMainThread(this::applySavedBackground);
    // When the bundled offline.html loads, apply the theme the user picked
    // in the app to it.
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        String url = webView.getUrl();
        // Only the bundled offline page is themed here; any other loaded page is left alone.
        if (url == null || !url.contains("offline.html")) return;
        SharedPreferences prefs = getSharedPreferences("cg_theme", MODE_PRIVATE);
        String theme = prefs.getString("theme", "");
        if (!theme.isEmpty()) {
          // JSONObject.quote makes the theme a JS string literal with its quotes escaped. The &&
          // guard skips the call when the page defines no __cgApplyTheme.
          webView.evaluateJavascript(
              "window.__cgApplyTheme&&window.__cgApplyTheme("
                  + JSONObject.quote(theme) + ")", null);
        }
      }
    });
    // The launching intent needs no call here: Capacitor's BridgeActivity.load already hands it
    // to onNewIntent, which gives it the same handling as later ones.
    // The page handles Back first (e.g. closing a modal); otherwise go back
    // in history, or leave the app when the page asks to exit or there is
    // no history.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView wv = getBridge().getWebView();
        wv.evaluateJavascript(
            "(function(){try{return window.__cgBack?window.__cgBack():''}catch(e){return ''}})()",
            result -> {
              // evaluateJavascript reports the return value as JSON, so a returned string true
              // arrives with its quotes. A missing handler or a thrown error yields an empty
              // string and falls through.
              if ("\"true\"".equals(result)) return; // page consumed it
              if ("\"exit\"".equals(result) || !wv.canGoBack()) {
                // moveTaskToBack keeps the activity and its page state instead of finishing it.
                moveTaskToBack(true);
              } else {
                wv.goBack();
              }
            });
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Write cookies to disk before the app may be killed.
    CookieManager.getInstance().flush();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Apply a pending launcher icon change now that the app is in the
    // background.
    AppIconPlugin.applyPending(this);
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A tap on a widget/reminder while the app is open lands here.
    forwardLink(intent);
    openWidgetPath(intent);
  }

  /** Tints the window, system bars and webview with the saved theme
   *  background and sets the bar icon appearance from the saved dark flag. */
  private void applySavedBackground() {
    SharedPreferences prefs = getSharedPreferences("cg_theme", MODE_PRIVATE);
    String bg = prefs.getString("background", null);
    if (bg == null) return;
    try {
      // Color.parseColor throws on an unrecognised string; the catch then leaves the remaining
      // colours unchanged.
      int color = Color.parseColor(bg);
      getWindow().getDecorView().setBackgroundColor(color);
      getWindow().setStatusBarColor(color);
      getWindow().setNavigationBarColor(color);
      if (getBridge() != null && getBridge().getWebView() != null)
        getBridge().getWebView().setBackgroundColor(color);
      WindowInsetsControllerCompat ic =
          WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
      // A missing flag counts as dark, which turns light bar appearance off and gives light icons
      // on dark bars.
      boolean dark = prefs.getBoolean("dark", true);
      ic.setAppearanceLightStatusBars(!dark);
      ic.setAppearanceLightNavigationBars(!dark);
    } catch (Exception ignored) {}
  }

  /** Widgets and notifications launch with a cg_path extra. Only
   *  same-origin app paths are accepted, so an absolute URL never
   *  navigates the shell. */
  private void openWidgetPath(Intent intent) {
    if (intent == null) return;
    String path = intent.getStringExtra("cg_path");
    // The extra is removed before validation, so a rejected path is dropped too.
    intent.removeExtra("cg_path");  // consume it so it is not handled twice
    if (path == null || !path.startsWith("/") || path.startsWith("//")
        || getBridge() == null) return;
    String base = getBridge().getAppUrl().replaceAll("/+$", "");
    WebView wv = getBridge().getWebView();
    // The load is posted to the WebView's message queue rather than called inline.
    wv.post(() -> wv.loadUrl(base + path));
  }

  /** Links arriving with the app's own URL scheme are stored for
   *  AppLinkPlugin and, when the webview exists, dispatched to the page as
   *  a cg-deeplink event. */
  private void forwardLink(Intent intent) {
    if (intent == null || intent.getData() == null) return;
    String scheme = intent.getScheme();
    if (!getString(R.string.custom_url_scheme).equals(scheme)) return;
    String link = intent.getData().toString();
    // The link is stored before the bridge check, so AppLinkPlugin still holds it when no WebView
    // exists yet.
    AppLinkPlugin.remember(link);
    if (getBridge() == null || getBridge().getWebView() == null) return;
    // The quoted link becomes event.detail of a cg-deeplink event on window.
    getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('cg-deeplink',"
            + "{detail:" + JSONObject.quote(link) + "}))", null));
  }
}
