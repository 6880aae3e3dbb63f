package xyz.calrorix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import java.util.Locale

private fun streamFormats(s: Stream): List<Fmt> {
    // Lowercasing with ROOT keeps the matching independent of the device locale.
    val text = ("${s.title} ${s.name} ${s.filename}").lowercase(Locale.ROOT)
    val out = mutableListOf<Fmt>()

    // Resolution / range
    val is4k = Regex("""2160p|\b4k\b|\buhd\b""").containsMatchIn(text)
    // Any "hdr" substring counts, so HDR10+ names set this too.
    val isHdr = Regex("""hdr10\+|hdr10plus""").containsMatchIn(text) || text.contains("hdr")
    val hdrLabel = if (Regex("""hdr10\+|hdr10plus""").containsMatchIn(text)) "HDR10+" else "HDR"
    val isDv = Regex("""dolby.?vision|\bdovi\b|\bdv\b""").containsMatchIn(text)

    // 4K together with HDR becomes one combined badge rather than two.
    if (is4k && isHdr) out.add(Fmt("uhdhdr", hdrLabel)) else {
        if (is4k) out.add(Fmt("uhd"))
        if (isHdr) out.add(Fmt("hdr", hdrLabel))
    }
    if (isDv) out.add(Fmt("dolby", "VISION"))

    // Audio
    when {
        // Each when adds only its first match, so Atmos outranks DD+, TrueHD and DTS.
        text.contains("atmos") -> out.add(Fmt("dolby", "ATMOS"))
        Regex("""ddp|dd\+|eac3|e-ac-3""").containsMatchIn(text) -> out.add(Fmt("dolby", "DIGITAL+"))
        text.contains("truehd") -> out.add(Fmt("dolby", "TRUEHD"))
        text.contains("dts") -> out.add(Fmt("dts", if (text.contains("dts-hd") || text.contains("dts.hd")) "DTS-HD" else "DTS"))
    }
    when {
        // 7.1 is tested before 5.1 so only one channel chip appears.
        text.contains("7.1") -> out.add(Fmt("chip", "7.1"))
        text.contains("5.1") -> out.add(Fmt("chip", "5.1"))
    }

    // Source & codec
    when {
        text.contains("remux") -> out.add(Fmt("source", "REMUX"))
        Regex("""blu-?ray|bdrip""").containsMatchIn(text) -> out.add(Fmt("source", "BLURAY"))
        Regex("""web-?dl""").containsMatchIn(text) -> out.add(Fmt("source", "WEB-DL"))
    }
    when {
        Regex("""hevc|x265|h\.?265""").containsMatchIn(text) -> out.add(Fmt("source", "HEVC"))
        text.contains("av1") -> out.add(Fmt("source", "AV1"))
    }
    if (Regex("""\bcam\b|hdcam|telesync|\bts\b""").containsMatchIn(text)) out.add(Fmt("cam", "CAM"))

    // At most four badges survive, in the order added, so resolution, HDR and Dolby Vision win and
    // CAM is dropped first.
    return out.take(4)
}
@Composable
private fun DoubleD(h: Dp, tint: Color) {
    val x = h * 2.1f
    Canvas(Modifier.size(width = x, height = h)) {
        val w = size.height
        drawArc(
            color = tint,
            startAngle = 90f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = androidx.compose.ui.geometry.Offset(0f, 0f),
            size = androidx.compose.ui.geometry.Size(w, w)
        )
        drawRect(tint, topLeft = androidx.compose.ui.geometry.Offset(w / 2, 0f), size = androidx.compose.ui.geometry.Size(w * 0.32f, w))
        // Mirrors the left bar. With h = 10, the bars span 5–8.2 and 12.8–16 of a 21-wide canvas.
        drawRect(tint, topLeft = androidx.compose.ui.geometry.Offset(size.width - (w * 0.32f + w / 2), 0f), size = androidx.compose.ui.geometry.Size(w * 0.32f, w))
        drawArc(
            color = tint,
            startAngle = -90f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = androidx.compose.ui.geometry.Offset(size.width - w, 0f),
            size = androidx.compose.ui.geometry.Size(w, w)
        )
    }
}
