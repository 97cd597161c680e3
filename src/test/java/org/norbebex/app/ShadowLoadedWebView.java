package org.norbebex.app;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host stand-in: Robolectric's WebView has no provider to report load progress; Capacitor tells
 *  its listeners about a finished page only at progress 100, which a loaded page has. */
@Implements(WebView.class)
public class ShadowLoadedWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() {
        return 100;
    }
}
