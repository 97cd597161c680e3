/*
 * Starts AppActivity from the launcher, view and path intents and checks what it applies around
 * the page. Saved theme colours reach the bars, the window and the WebView. Accepted deep links
 * are kept and sent to the page as a cg-deeplink event. Same-origin cg_path extras are loaded,
 * then removed from their intents. Back presses follow the page's window.__cgBack answer, and the
 * stored theme is handed to offline.html but not to index.html.
 */
package org.norbebex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The activity as Android starts it, and what it hands to the page. */
public class StartTest extends BridgeTestBase {

    /**
     * Writes the three cg_theme keys the activity reads at start; commit makes them visible before
     * start() runs.
     */
    private static void saveTheme(String theme, String background, boolean dark) {
        RuntimeEnvironment.getApplication().getSharedPreferences("cg_theme", Context.MODE_PRIVATE).edit()
            .putString("theme", theme).putString("background", background).putBoolean("dark", dark).commit();
    }

    @Test
    public void launcherStartsTheAppWithEveryPluginAndTheSavedColours() {
        ActivityInfo entry = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(launcherIntent(), 0).activityInfo;
        // The launcher's MainActivity entry is an alias whose target is AppActivity.
        assertEquals("org.norbebex.app.AppActivity", entry.targetActivity);
        saveTheme("{}", "#123456", false);
        start();
        // All eight plugins must be registered with the bridge under these names.
        for (String name : new String[] {"Printer", "Speech", "SystemBars", "Widgets", "AppLink", "Push", "AppIcon", "Reminders"})
            assertNotNull(name, activity.getBridge().getPlugin(name));
        assertEquals(activity.getBridge().getAppUrl(), webView().getLastLoadedUrl());
        Window window = activity.getWindow();
        // #123456 gets full alpha, as 0xFF123456, on both bars, the window background and the
        // WebView.
        assertEquals(0xFF123456, window.getStatusBarColor());
        assertEquals(0xFF123456, window.getNavigationBarColor());
        assertEquals(0xFF123456, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        assertEquals(0xFF123456, webView().getBackgroundColor());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        // dark false marks a light background, so both bars use the light appearance.
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void darkFlagGivesLightIconsAndAMalformedColourStillOpens() {
        saveTheme("{}", "#0A0B0C", true);
        start();
        Window window = activity.getWindow();
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        // The first activity is fully destroyed before the next start reads new saved values.
        controller.pause().stop().destroy();

        // An unparseable colour must still leave a WebView that loads the app URL.
        saveTheme("{}", "not-a-colour", true);
        start();
        assertNotNull(activity.getBridge().getWebView());
        assertEquals(activity.getBridge().getAppUrl(), webView().getLastLoadedUrl());
    }

    @Test
    public void deepLinkInTheAppSchemeIsKeptAndSentToThePage() throws Exception {
        // A VIEW intent in the app's own scheme, given at start.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("org.norbebex.app://tasks/7")));
        int sent = 0;
        // The link is dispatched to the page exactly once.
        for (String js : scripts()) if (js.contains("cg-deeplink")) sent++;
        assertEquals(1, sent);
        // The URL is sent as a quoted string in the event detail, with each slash escaped as \/.
        assertEquals("window.dispatchEvent(new CustomEvent('cg-deeplink',{detail:\"org.norbebex.app:\\/\\/tasks\\/7\"}))",
            webView().getLastEvaluatedJavascript());
        // The link is also kept for getPending, so a page that asks later still gets it.
        assertEquals("org.norbebex.app://tasks/7", resolved("AppLink", "getPending", "{}").getString("url"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("org.norbebex.app://exams")));
        idle();
        // A later VIEW intent in the app scheme is forwarded too.
        assertTrue(webView().getLastEvaluatedJavascript().contains("org.norbebex.app:\\/\\/exams"));
        // An https link is not forwarded, and the pending link stays the last accepted one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        idle();
        assertFalse(webView().getLastEvaluatedJavascript().contains("example.org"));
        assertEquals("org.norbebex.app://exams", resolved("AppLink", "getPending", "{}").getString("url"));
    }

    @Test
    public void pathExtraOpensOnlySameOriginPathsAndIsConsumed() {
        Intent launch = launcherIntent().putExtra("cg_path", "/tasks?id=3");
        start(launch);
        // Trailing slashes are trimmed, so appending a path gives a single slash.
        String base = activity.getBridge().getAppUrl().replaceAll("/+$", "");
        assertEquals(base + "/tasks?id=3", webView().getLastLoadedUrl());
        // The extra is removed from the launch intent once it is used.
        assertFalse(activity.getIntent().hasExtra("cg_path"));

        // A protocol-relative and an absolute URL are both refused: the loaded page stays the
        // same, yet the extra is still removed.
        for (String refused : new String[] {"//evil.example/x", "http://evil.example/x"}) {
            Intent later = new Intent(activity, AppActivity.class).putExtra("cg_path", refused);
            controller.newIntent(later);
            idle();
            assertEquals(base + "/tasks?id=3", webView().getLastLoadedUrl());
            assertFalse(later.hasExtra("cg_path"));
        }
        controller.newIntent(new Intent(activity, AppActivity.class).putExtra("cg_path", "/exams"));
        idle();
        assertEquals(base + "/exams", webView().getLastLoadedUrl());
    }

    /**
     * Presses back, checks that the page was asked through window.__cgBack, and returns the given
     * JSON-encoded answer to that script's callback.
     */
    private void back(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(webView().getLastEvaluatedJavascript().contains("window.__cgBack"));
        webView().getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAsksThePageFirst() {
        start();
        webView().setCanGoBack(true);
        // "true": the page handled back itself, so history is not used and the task does not move.
        back("\"true\"");
        assertEquals(0, webView().getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // An empty answer falls back to WebView history, since it can go back.
        back("\"\"");
        assertEquals(1, webView().getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // "exit" moves the task to the back without using history.
        back("\"exit\"");
        assertEquals(1, webView().getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        controller.pause().stop().destroy();
        start();
        webView().setCanGoBack(false);
        // A null answer with no history left moves the task to the back.
        back("null");
        assertEquals(0, webView().getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    private void loadPage(String url) {
        WebView wv = activity.getBridge().getWebView();
        wv.loadUrl(url);
        // The shadow does not call the WebViewClient, so onPageFinished is invoked by hand after
        // loading.
        webView().getWebViewClient().onPageFinished(wv, url);
    }

    @Test
    public void offlinePageGetsTheStoredTheme() {
        start();
        loadPage("https://localhost/offline.html");
        // No theme is saved in this test, so offline.html gets no theme script.
        assertFalse(String.valueOf(webView().getLastEvaluatedJavascript()).contains("__cgApplyTheme"));

        saveTheme("{\"skin\":\"sky\"}", "#FFFFFF", false);
        loadPage("https://localhost/index.html");
        // With a theme saved, a page other than offline.html still gets no theme script.
        assertFalse(String.valueOf(webView().getLastEvaluatedJavascript()).contains("__cgApplyTheme"));
        loadPage("https://localhost/offline.html");
        // offline.html gets __cgApplyTheme, guarded in case it is undefined, called with the
        // stored theme as a JSON string.
        assertEquals("window.__cgApplyTheme&&window.__cgApplyTheme(\"{\\\"skin\\\":\\\"sky\\\"}\")",
            webView().getLastEvaluatedJavascript());
    }
}
