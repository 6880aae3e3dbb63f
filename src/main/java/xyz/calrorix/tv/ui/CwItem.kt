/*
 * Holds one continue-watching entry and derives a progress fraction and a short status line from
 * its position and duration.
 */
package xyz.calrorix.tv.ui

data class CwItem(val key: String, val id: String, val type: String, val show: String,
                  val name: String, val art: String, val pos: Int, val dur: Int, val next: Boolean) {
    /**
     * Zero or negative duration gives 0, and the clamp keeps it in range; pos 300, dur 1200 gives
     * 0.25.
     */
    val progress get() = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
    /**
     * The next flag wins over progress; dur 1200, pos 1170 gives 30 / 60 = 0, raised to "1 min
     * left".
     */
    val subtitle get() = if (next) "Up next"
      else if (dur > 0) "${((dur - pos) / 60).coerceAtLeast(1)} min left" else "${pos / 60} min in"
}
