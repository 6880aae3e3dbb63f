// Stand-in for the page (the engine at BuildConfig.START_URL), which can't be had here: a
// Robolectric shadow of android.webkit.WebView that plays the page. It keeps the TvNative object,
// answers each tvEngine.call from Page's data on another thread, and takes tvEngine.back() and
// tvEngine.onPlayer(json) as the page would.
package xyz.calrorix.tv.stub

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import xyz.calrorix.tv.BuildConfig
import xyz.calrorix.tv.NativeBridge

@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    public override fun loadUrl(url: String) {
        // The page loads (onPageStarted, onPageFinished) and starts with its data set.
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
        // Unlike a real WebView, no page is fetched or run; only START_URL resets Page, bridged to
        // TvNative.
        if (url == BuildConfig.START_URL) Page.load(getJavascriptInterface("TvNative") as NativeBridge)
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Page.run(script)
    }
}
