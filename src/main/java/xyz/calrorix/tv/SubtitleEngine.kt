package xyz.calrorix.tv

import java.net.HttpURLConnection
import java.net.URL

/** External subtitles: a SubRip or WebVTT file, loaded once and looked up by position. */
class SubtitleEngine {
    data class Cue(val startMs: Long, val endMs: Long, val text: String)

    @Volatile var cues: List<Cue> = emptyList()
        private set
    /** Why the last load failed, or null after a good one. */
    @Volatile var lastError: String? = null
        private set

    /** The text of the cues shown at [ms], one line each; "" between cues. */
    fun textAt(ms: Long): String = cues.filter { ms >= it.startMs && ms < it.endMs }.joinToString("\n") { it.text }

    /** Fetches and parses [url]; false (with [lastError]) when nothing usable came back. */
    fun load(url: String): Boolean {
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            val body = try {
                c.connectTimeout = 8_000; c.readTimeout = 12_000
                if (c.responseCode !in 200..299) throw IllegalStateException("HTTP ${c.responseCode}")
                c.inputStream.readBytes().toString(Charsets.UTF_8)
            } finally { c.disconnect() }
            val parsed = parse(body)
            if (parsed.isEmpty()) throw IllegalStateException("no cues in the file")
            cues = parsed
            lastError = null
            true
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
            false
        }
    }

    fun clear() { cues = emptyList(); lastError = null }

    private val timing = Regex("""((?:\d+:)?\d{1,2}:\d{2}[.,]\d{1,3})\s*-->\s*((?:\d+:)?\d{1,2}:\d{2}[.,]\d{1,3})""")

    /** SubRip and WebVTT share the cue form: a timing line, then text lines up to a blank line. */
    internal fun parse(text: String): List<Cue> {
        val out = ArrayList<Cue>()
        val blocks = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').split(Regex("\n\\s*\n"))
        for (block in blocks) {
            val lines = block.lines()
            val at = lines.indexOfFirst { timing.containsMatchIn(it) }
            if (at < 0) continue
            val m = timing.find(lines[at])!!
            // Markup such as <i> or {\an8} is dropped; the text itself stays.
            val body = lines.drop(at + 1).map { it.replace(Regex("<[^>]*>|\\{[^}]*\\}"), "").trim() }
                .filter { it.isNotEmpty() }.joinToString("\n")
            if (body.isNotEmpty()) out.add(Cue(ms(m.groupValues[1]), ms(m.groupValues[2]), body))
        }
        return out.sortedBy { it.startMs }
    }

    private fun ms(t: String): Long {
        val parts = t.replace(',', '.').split(':')
        val sec = parts.last().split('.')
        val h = if (parts.size == 3) parts[0].toLong() else 0L
        val m = parts[parts.size - 2].toLong()
        return ((h * 60 + m) * 60 + sec[0].toLong()) * 1000 + sec[1].padEnd(3, '0').toLong()
    }
}
