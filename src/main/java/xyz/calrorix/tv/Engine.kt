package xyz.calrorix.tv

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import xyz.calrorix.tv.ui.AppModel

/**
 * The native side of the page's engine: calls go into the WebView as `tvEngine.call(id, method,
 * args)` and come back through `TvNative.reply(id, json)`; the page's events arrive through
 * `TvNative.event(json)`.
 */
object Engine {
    private val ids = AtomicInteger()
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Any?>>()
    private val main = Handler(Looper.getMainLooper())

    /** The page the calls go to, and the model its events update; set by MainActivity. */
    @Volatile var web: WebView? = null
    @Volatile var model: AppModel? = null
    /** Set by the page's `web` event: whether the web view is shown over the native UI. */
    var onWebShown: (Boolean) -> Unit = {}

    /**
     * Runs [method] in the page and returns its value: a JSONObject, JSONArray, string, number,
     * boolean or null. The page's error is thrown with its message, and so is a missing reply.
     */
    suspend fun call(method: String, args: JSONObject? = null, timeoutMs: Long = 15000): Any? {
        val id = ids.incrementAndGet()
        val reply = CompletableDeferred<Any?>()
        pending[id] = reply
        // The method and the arguments go in as JSON literals, so no text is evaluated as script.
        val script = "tvEngine.call($id, ${JSONObject.quote(method)}, ${args ?: "null"})"
        main.post { web?.evaluateJavascript(script, null) ?: reply.completeExceptionally(IllegalStateException("The engine isn’t loaded")) }
        return try {
            withTimeout(timeoutMs) { reply.await() }
        } catch (e: TimeoutCancellationException) {
            throw IllegalStateException("The engine didn’t answer $method in time")
        } finally {
            pending.remove(id)
        }
    }

    /** A reply from the page: `{"ok":true,"value":...}` or `{"ok":false,"error":"..."}`. */
    fun onReply(id: Int, json: String) {
        val reply = pending.remove(id) ?: return
        try {
            val o = JSONObject(json)
            if (o.optBoolean("ok")) reply.complete(o.opt("value").takeIf { it != JSONObject.NULL })
            else reply.completeExceptionally(IllegalStateException(o.optString("error").ifEmpty { "The engine failed" }))
        } catch (e: Exception) {
            reply.completeExceptionally(e)
        }
    }

    /** An event from the page, handed on to whoever it concerns, on the main thread. */
    fun onEvent(json: String) {
        val o = try { JSONObject(json) } catch (e: Exception) { return }
        main.post {
            when (o.optString("type")) {
                "web" -> onWebShown(o.optBoolean("shown"))
                "state" -> model?.refreshInfo()
                "playFailed" -> model?.onPlayFailed(o.optString("src"), o.optBoolean("host"))
                "invite" -> PlayerActivity.current?.showInvite(o.optString("roomId"), o.optString("from"),
                    o.optString("device"), o.optString("title"))
            }
        }
    }

    /** An HTTP GET of a JSON document, off the main thread. */
    suspend fun getJson(url: String): Any? = withContext(Dispatchers.IO) {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000; c.readTimeout = 15_000
            if (c.responseCode !in 200..299) throw IllegalStateException("HTTP ${c.responseCode} for $url")
            JSONTokener(c.inputStream.bufferedReader().use { it.readText() }).nextValue()
        } finally {
            c.disconnect()
        }
    }
}

/** The JSONObjects of an array; a null array gives none. */
fun objects(arr: JSONArray?): List<JSONObject> =
    if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

@JvmName("objectsOf")
fun JSONArray?.objects(): List<JSONObject> = objects(this)

/** A string field, or "" when it is missing or null. */
fun str(o: JSONObject, key: String): String = if (o.isNull(key)) "" else o.optString(key)

@JvmName("strOf")
fun JSONObject.str(key: String): String = str(this, key)
