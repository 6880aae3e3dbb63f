package xyz.calrorix.tv

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import xyz.calrorix.tv.ui.AppModel
import xyz.calrorix.tv.ui.AppRoot

/**
 * The page (the engine) in a WebView, with the native Compose UI over it. The web view shows
 * only while the page says so (its `web` event).
 */
class MainActivity : ComponentActivity() {
    lateinit var model: AppModel
        private set
    val webShown = mutableStateOf(false)
    private lateinit var web: WebView
    private var started = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = AppModel(lifecycleScope)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            addJavascriptInterface(NativeBridge(this@MainActivity), "TvNative")
            webViewClient = object : WebViewClient() {
                // The engine exists once the page has loaded; the native UI starts then, once.
                override fun onPageFinished(view: WebView, url: String) {
                    if (started) return
                    started = true
                    model.refreshInfo()
                    model.loadRows()
                }
            }
            visibility = View.INVISIBLE
        }
        val ui = ComposeView(this).apply {
            setContent { AppRoot(model, webShown.value, onExit = ::finish) }
        }
        // While the page is shown, Back belongs to it; the page hides itself when it is done.
        val backToPage = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = web.evaluateJavascript("tvEngine.back()", null)
        }
        onBackPressedDispatcher.addCallback(this, backToPage)
        Engine.web = web
        Engine.model = model
        Engine.onWebShown = { shown ->
            webShown.value = shown
            backToPage.isEnabled = shown
            web.visibility = if (shown) View.VISIBLE else View.INVISIBLE
            ui.visibility = if (shown) View.GONE else View.VISIBLE
            if (shown) web.requestFocus() else ui.requestFocus()
        }
        setContentView(FrameLayout(this).apply {
            addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(ui, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        })
        web.loadUrl(BuildConfig.START_URL)
    }

    override fun onDestroy() {
        if (Engine.web === web) { Engine.web = null; Engine.model = null }
        web.destroy()
        super.onDestroy()
    }

    companion object {
        /** Hands a player event to the page as `tvEngine.onPlayer(json)`. */
        fun emit(json: String) {
            Engine.web?.evaluateJavascript("tvEngine.onPlayer($json)", null)
        }
    }
}
