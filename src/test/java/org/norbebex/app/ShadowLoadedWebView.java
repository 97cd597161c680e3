package org.norbebex.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host stand-in for the WebView provider that Robolectric lacks: a loaded page reports progress
 *  100 (Capacitor tells its listeners about a finished page only then), and every script sent to
 *  the page is kept in order. */
@Implements(WebView.class)
public class ShadowLoadedWebView extends ShadowWebView {
    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    protected int getProgress() {
        return 100;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
