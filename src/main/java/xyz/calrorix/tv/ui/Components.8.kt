package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import xyz.calrorix.tv.Langs

@Composable
private fun DeviceColumn(where: Where) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DeviceIcon("tv", where.tv)
        DeviceIcon("phone", where.phone)
        DeviceIcon("pc", where.pc)
    }
}

@Composable
private fun TagRow(stream: Stream) {
    val src = stream.title + " " + stream.name + " " + stream.filename
    val langFlags = Langs.flagsInText(src)
    val mapped = Langs.scan(src).map { Langs.flag(it) }.filter { it.isNotEmpty() }
    // A language found both as a flag and by scan would otherwise show twice.
    val flags = (langFlags + mapped).distinct()
    // A multi-language release with fewer than two known flags gets a globe marker.
    val showGlobe = Langs.isMulti(src) && flags.size < 2
    // The globe goes first, so take(5) below trims flags, never the globe.
    val tags = (if (showGlobe) listOf(Langs.globe()) else emptyList()) + flags
    // Four format logos fit when there is no flag text; one is given up when tags must share the
    // row.
    val maxFmt = if (tags.isEmpty()) 4 else 3
    val formats = streamFormats(stream).take(maxFmt)
    // Nothing to show, so no padded empty row is drawn.
    if (formats.isEmpty() && tags.isEmpty()) return
    Row(
        modifier = Modifier.padding(top = 5.dp).height(22.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (f in formats) FormatLogo(f)
        if (tags.isNotEmpty()) Text(tags.take(5).joinToString(""), fontSize = 13.sp, maxLines = 1)
    }
}
