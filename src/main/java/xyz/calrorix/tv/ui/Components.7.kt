package xyz.calrorix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

// Guesses from the stream's title, name and file name where it can play.
private fun playsOn(s: Stream, tvOk: Boolean): Where {
    // Locale.ROOT keeps lowercasing independent of the device locale (e.g. Turkish dotted/dotless
    // i), so the patterns below still match.
    val text = "${s.title} ${s.name} ${s.filename}".lowercase(Locale.ROOT)
    val http = s.url.startsWith("http://")
    val hevc = Regex("hevc|x265|h\\.?265").containsMatchIn(text)
    val av1 = text.contains("av1")
    // "10.?bit" accepts "10bit", "10-bit" and "10 bit"; \b keeps "dv" from matching inside longer
    // words.
    val highDepth = Regex("10.?bit|hi10|hdr|dolby.?vision|\\bdv\\b").containsMatchIn(text)
    val mkv = text.contains("mkv")
    val surround = Regex("ac3|eac3|e-ac-3|ddp|dd\\+|atmos").containsMatchIn(text)
    val losslessAudio = Regex("truehd|dts").containsMatchIn(text)
    val uhd = Regex("2160p|\\b4k\\b|\\buhd\\b").containsMatchIn(text)
    val heavyFlags = listOf(hevc, av1, highDepth, surround, uhd).count { it }
    // Only the second slot of Where counts mkv as a heavy trait; the third ignores it.
    val heavyFlagsWithMkv = listOf(hevc, av1, highDepth, surround, uhd, mkv).count { it }
    // The first slot is only ever 2 or 0, never the outlined state 1.
    return Where(
        if (tvOk) 2 else 0,
        playsOnLevel(http, losslessAudio, heavyFlagsWithMkv),
        playsOnLevel(http, losslessAudio, heavyFlags)
    )
}

// ── Device icons in state colours ───────────────────
// state: 0 = can't (slashed), 1 = outlined, 2 = direct (highlighted)
private val deviceBlue = Color(0xFF1E3A8A)
private val deviceGrey = Color(0xFF3A322E)

@Composable
private fun DeviceIcon(kind: String, state: Int, size: Dp = 26.dp) {
    // States 0 and 1 share the grey background; 1 differs by its border and lighter foreground. A
    // value outside 0..2 looks like 0 but gets no slash.
    val bg = when (state) { 2 -> deviceBlue; else -> deviceGrey }
    val fg = when (state) {
        2 -> Color(0xFFFFFFFF)
        1 -> Color(0xFFA9B8E8)
        else -> Color(0xFF7A716A)
    }
    // 12dp larger than the canvas leaves a 6dp margin per side (26dp icon gives a 38dp box).
    Box(
        modifier = Modifier
            .size(size + 12.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .then(
                if (state == 1) Modifier.border(2.dp, Color(0xFF3B5BDB), RoundedCornerShape(8.dp))
                else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(size)) {
            val w = this.size.width
            val h = this.size.height
            // The stroke scales with the icon: 9% of 26dp is about 2.3dp.
            val stroke = w * 0.09f
            val sk = Stroke(width = stroke)
            // Any kind other than "tv" or "phone" draws the pc shape.
            when (kind) {
                "tv" -> {
                    drawRoundRect(
                        fg,
                        topLeft = Offset(0f, h * 0.12f),
                        size = Size(w, h * 0.62f),
                        cornerRadius = CornerRadius(w * 0.08f),
                        style = sk
                    )
                    drawLine(
                        fg,
                        Offset(w * 0.3f, h * 0.9f),
                        Offset(w * 0.7f, h * 0.9f),
                        strokeWidth = stroke
                    )
                }

                "phone" -> {
                    drawRoundRect(
                        fg,
                        topLeft = Offset(w * 0.26f, 0f),
                        size = Size(w * 0.48f, h),
                        cornerRadius = CornerRadius(w * 0.1f),
                        style = sk
                    )
                    drawCircle(fg, radius = w * 0.04f, center = Offset(w * 0.5f, h * 0.86f))
                }

                else -> { // pc
                    drawRoundRect(
                        fg,
                        topLeft = Offset(0f, h * 0.08f),
                        size = Size(w, h * 0.6f),
                        cornerRadius = CornerRadius(w * 0.06f),
                        style = sk
                    )
                    val cx = w * 0.5f
                    drawLine(
                        fg,
                        Offset(cx, h * 0.68f),
                        Offset(cx, h * 0.84f),
                        strokeWidth = stroke
                    )
                    drawLine(
                        fg,
                        Offset(w * 0.28f, h * 0.9f),
                        Offset(w * 0.72f, h * 0.9f),
                        strokeWidth = stroke
                    )
                }
            }
            // Drawn last so the slash lies over the icon, corner to corner.
            if (state == 0) {
                drawLine(
                    Color(0xFFB5524B),
                    Offset(0f, h),
                    Offset(w, 0f),
                    strokeWidth = stroke
                )
            }
        }
    }
}
