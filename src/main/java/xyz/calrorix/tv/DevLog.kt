/*
 * Posts JSON log events on a new background thread to port 3091 on a host parsed once from a fixed
 * URL. Nothing is sent unless that host starts with a private-LAN IPv4 prefix, and all failures
 * are ignored.
 */
package xyz.calrorix.tv

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Fire-and-forget mirror to the host's `/log` relay. Errors are ignored.
 */
object DevLog {
    /**
     * Evaluated once on first use; it stays null when parsing fails or the prefix check rejects
     * the host, which disables every later log call.
     */
    private val host: String? by lazy {
        val h = try { Uri.parse("https://media.example/?tv=1").host } catch (_: Exception) { null }
        // Only private LAN hosts are used.
        if (h != null && Regex("^(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[01])\\.)").containsMatchIn(h)) h else null
    }

    fun log(kind: String, data: String) {
        val h = host ?: return
        Thread {
            try {
                val c = (URL("http://$h:3091/log").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 1500; readTimeout = 1500
                }
                JSONObject()
                    .put("kind", "native-app:$kind")
                    .put("data", data)
                    .put("t", System.currentTimeMillis())
                    .let { c.outputStream.use { os -> os.write(it.toString().toByteArray()) } }
                // Reading responseCode makes the request finish before disconnecting; a timeout
                // after 1500 ms lands in the empty catch.
                c.responseCode; c.disconnect()
            } catch (_: Exception) {}
        }.start()
    }
}
