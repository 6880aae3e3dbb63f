// Stand-in for the page's hosts: a loopback HTTP server (127.0.0.1, a free port) that serves the
// catalogs for Engine.getJson, stream samples (a WAV tone it makes itself, with byte ranges),
// subtitle files, and the update manifest and APK.
package xyz.calrorix.tv.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object PageServer {
    private var server: HttpServer? = null
    lateinit var base: String
        private set
    /** The newest build the update manifest names. */
    @Volatile var updateCode = 5

    /** Starts once; the update check is pointed here through its setting. */
    @Synchronized fun start() {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        s.executor = java.util.concurrent.Executors.newFixedThreadPool(4) { Thread(it, "page-server").apply { isDaemon = true } }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        System.setProperty("calrorix.updateUrl", "$base/tv/update.json")
    }

    /** A 16-bit mono 8 kHz WAV of a 440 Hz tone, [seconds] long. */
    val tone: ByteArray by lazy { wav(40) }

    private fun wav(seconds: Int): ByteArray {
        val rate = 8000
        val pcm = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until rate * seconds) pcm.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        head.put("RIFF".toByteArray()).putInt(36 + pcm.capacity()).put("WAVE".toByteArray())
        head.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        head.put("data".toByteArray()).putInt(pcm.capacity())
        return ByteArrayOutputStream().apply { write(head.array()); write(pcm.array()) }.toByteArray()
    }

    private val srt = """
        1
        00:00:01,000 --> 00:00:03,500
        The tide is <i>early</i> tonight.

        2
        00:00:04,000 --> 00:00:06,000
        Then we go now.
    """.trimIndent()

    private val vtt = "WEBVTT\n\n00:01.000 --> 00:03.500\nThe tide is early tonight.\n\n00:04.000 --> 00:06.000\nThen we go now.\n"

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path.startsWith("/top10/") || path.startsWith("/catalog/") -> {
                val page = JSONObject().put("metas", JSONArray(Data.catalog(path)))
                if (path.startsWith("/top10/")) page.put("logo", "${base.replace("http:", "https:")}/art/top10.png")
                send(ex, 200, "application/json", page.toString().toByteArray())
            }
            path.startsWith("/stream/") -> range(ex, tone, "audio/wav")
            path == "/subs/tide.srt" -> send(ex, 200, "application/x-subrip", srt.toByteArray())
            path == "/subs/tide.vtt" -> send(ex, 200, "text/vtt", vtt.toByteArray())
            path == "/tv/update.json" -> send(ex, 200, "application/json", JSONObject().put("code", updateCode)
                .put("name", "0.$updateCode.0").put("size", apk.size).put("notes", "Faster start and a new subtitle style.")
                .put("url", "$base/tv/calrorix-$updateCode.apk").toString().toByteArray())
            path.startsWith("/tv/calrorix-") -> send(ex, 200, "application/vnd.android.package-archive", apk)
            else -> send(ex, 404, "text/plain", "not here".toByteArray())
        }
    }

    /** The update's APK: stand-in bytes, enough for a download with progress. */
    val apk: ByteArray by lazy { ByteArray(300 * 1024) { (it % 251).toByte() } }

    private fun range(ex: HttpExchange, body: ByteArray, type: String) {
        val m = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        if (m == null) return send(ex, 200, type, body)
        val from = m.groupValues[1].toInt().coerceAtMost(body.size)
        val to = (m.groupValues[2].toIntOrNull() ?: (body.size - 1)).coerceAtMost(body.size - 1)
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
        send(ex, 206, type, body.copyOfRange(from, to + 1))
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (ex.requestMethod == "HEAD") { ex.sendResponseHeaders(code, -1); return }
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
