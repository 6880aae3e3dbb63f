package xyz.calrorix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import xyz.calrorix.tv.StreamProbe

@Composable
fun Toast(msg: String, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xE61E1A18))
            .padding(horizontal = 18.dp, vertical = 12.dp)
    ) { Text(msg, color = C.ink, style = MaterialTheme.typography.bodyMedium) }
}

/** Dark gradient fading out towards the right edge. */
fun Modifier.fadeLeft(): Modifier = background(
    Brush.horizontalGradient(
        0f to Color(0xF2141110),
        0.55f to Color(0x99141110),
        1f to Color(0x00141110)
    )
)

/** Dark gradient growing towards the bottom edge. */
fun Modifier.fadeUp(): Modifier = background(
    Brush.verticalGradient(
        0f to Color(0x00141110),
        0.7f to Color(0xCC141110),
        1f to Color(0xFF141110)
    )
)

/** Net-quality pill: colored dot + ping · throughput, plus a warning when bitrate-limited. */
@Composable
fun NetBadge(r: StreamProbe.Result?, bitrate: Double) {
    // The null check comes first so the later branches can read r's fields. Any grade not listed
    // falls to the green else branch.
    val (col, txt) = when {
        r == null -> Color(0xFF6E6560) to "Checking…"
        r.grade == StreamProbe.Grade.FAILED -> Color(0xFFFF5A4E) to "Not responding"
        // The required bitrate is appended only when it is positive, so a zero bitrate shows only
        // ping and throughput.
        r.grade == StreamProbe.Grade.BAD -> Color(0xFFFF5A4E) to
            "${r.ms} ms · ${fmtMbps(r.mbps)}" + if (bitrate > 0) " (needs ${fmtMbps(bitrate)})" else ""
        r.grade == StreamProbe.Grade.OK -> Color(0xFFF5C542) to "${r.ms} ms · ${fmtMbps(r.mbps)}"
        else -> Color(0xFF3DDC84) to "${r.ms} ms · ${fmtMbps(r.mbps)}"
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 9 dp dot carries the grade color, and the text keeps the theme color.
        Box(Modifier.size(9.dp).clip(CircleShape).background(col))
        Spacer(Modifier.width(6.dp))
        Text(txt, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}

/** Formats a throughput in Mbps: whole numbers from 10 up, one decimal below. */
private fun fmtMbps(m: Double) = if (m >= 10) "${m.toInt()} Mbps" else "${"%.1f".format(m)} Mbps"
