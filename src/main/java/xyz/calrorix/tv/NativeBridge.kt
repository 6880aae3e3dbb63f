package xyz.calrorix.tv

import android.content.Intent
import android.os.Build
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * JavaScript interface the WebView calls into for native features.
 */
class NativeBridge(private val activity: MainActivity) {

    /** The device model, trimmed and capped at 40 characters; "Android TV"
     *  when the model is unknown. */
    @JavascriptInterface
    fun deviceName(): String {
        // MODEL can be null, so trim and orEmpty both apply before the fallback.
        val model = Build.MODEL?.trim().orEmpty()
        return model.ifEmpty { "Android TV" }.take(40)
    }

    /** Close the app. JavascriptInterface calls arrive on a background
     *  thread, so the finish is posted to the UI thread. */
    @JavascriptInterface
    fun exit() = activity.runOnUiThread { activity.finish() }

    // Reply and event legs, handed to Engine as raw strings.
    @JavascriptInterface
    fun reply(id: Int, json: String) = Engine.onReply(id, json)

    /**
     * Like reply, this passes the raw string through; Engine does any parsing.
     */
    @JavascriptInterface
    fun event(json: String) = Engine.onEvent(json)

    // Open a playback session in the native player. `json` is
    // {url, sid?, art?, title?, startMs?, playWhenReady?, subPref?, chatOn?};
    // only http(s) URLs are accepted.
    @JavascriptInterface
    fun open(json: String) {
        // Malformed JSON is dropped silently, and no player opens.
        val o = try { JSONObject(json) } catch (e: Exception) { return }
        val url = o.optString("url")
        if (!url.startsWith("https://") && !url.startsWith("http://")) return
        activity.runOnUiThread {
            // optString gives "" for missing keys, so the player always receives non-null strings.
            // The defaults are: startMs 0, playWhenReady false, chatOn true.
            activity.startActivity(
                Intent(activity, PlayerActivity::class.java)
                    .putExtra("url", url)
                    .putExtra("sid", o.optString("sid"))
                    .putExtra("art", o.optString("art"))
                    .putExtra("title", o.optString("title"))
                    .putExtra("startMs", o.optLong("startMs", 0L))
                    .putExtra("playWhenReady", o.optBoolean("playWhenReady", false))
                    .putExtra("subPref", o.optString("subPref"))
                    .putExtra("chatOn", o.optBoolean("chatOn", true))
                    // reuse the player if it is already on top
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }

    // Forwards a command to the currently open player, if any.
    @JavascriptInterface
    fun command(json: String) {
        val o = try { JSONObject(json) } catch (e: Exception) { return }
        // When no player is open the command is dropped. current is read on the UI thread.
        activity.runOnUiThread { PlayerActivity.current?.handle(o) }
    }

    /** Always true: this build has a native UI. */
    @JavascriptInterface fun hasNativeUi(): Boolean = true

    /** Always true: this build has a native player. */
    @JavascriptInterface fun hasPlayer(): Boolean = true

}
