package xyz.calrorix.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import xyz.calrorix.tv.StreamProbe

/** One stream entry as a focusable card: source mark, quality, network badge, tags,
 *  optional playback warning, description and the device column on the right. */
@Composable
fun StreamCard(
    stream: Stream,
    modifier: Modifier = Modifier,
    warn: String = "",
    probe: StreamProbe.Result? = null,
    onClick: () -> Unit,
) {
    // Uses the same 10dp radius as the border so the outline follows the card's corners.
    val shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp))
    Surface(
        onClick = onClick,
        modifier = modifier.width(332.dp).height(150.dp),
        shape = shape,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = C.paper2, focusedContainerColor = C.ink,
            contentColor = C.ink, focusedContentColor = C.paper,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(1.dp, C.paper3), shape = RoundedCornerShape(10.dp)),
        ),
    ) {
        Row(Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // weight(1f) gives this column whatever width is left after the 10dp spacer and the
            // device column.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // header: source mark · quality chip · addon name
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // source logo/initial tile 22dp
                    Box(Modifier.size(22.dp).clip(RoundedCornerShape(6.dp))
                        .background(androidx.compose.ui.graphics.Color(0xFF3A322E)),
                        contentAlignment = Alignment.Center) {
                        // Only a logo value starting with "http" is loaded as an image. Anything
                        // else shows the first letter of the trimmed addon name, which is blank
                        // when the addon is empty.
                        if (stream.logo.startsWith("http")) {
                            Img(stream.logo, Modifier.fillMaxSize(), ContentScale.Fit)
                        } else Text(stream.addon.trim().take(1).uppercase(),
                            style = MaterialTheme.typography.labelMedium)
                    }
                    Spacer(Modifier.width(8.dp))
                    // The chip and its trailing spacer are skipped together, so an empty quality
                    // leaves a single 8dp gap before the name.
                    if (stream.quality.isNotEmpty()) {
                        Text(stream.quality,
                            modifier = Modifier.clip(RoundedCornerShape(5.dp))
                                .background(C.accent).padding(horizontal = 6.dp, vertical = 1.dp),
                            color = C.accentInk, style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.width(8.dp))
                    }
                    // Falls back to the stream name when the addon is empty.
                    Text(stream.addon.ifEmpty { stream.name }, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
                }
                Spacer(Modifier.height(6.dp))
                // meta row: network badge · remembered-choice marker
                Spacer(Modifier.height(5.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    NetBadge(probe, stream.bitrate)
                // The spacer sits inside the check, so no gap follows the badge unless the marker
                // is drawn.
                if (stream.remembered) {
                    Spacer(Modifier.width(8.dp))
                    Text("★ Your usual", color = C.accent, maxLines = 1,
                        style = MaterialTheme.typography.labelMedium)
                }
                }
                TagRow(stream)
                Spacer(Modifier.height(3.dp))
                // playback warning, shown below the tag row when one is given
                if (warn.isNotEmpty()) {
                    Text("May not play: $warn", color = C.accent, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
                }
                // filename/description (1 line with a warning, else 2)
                val desc = stream.title.ifEmpty { stream.name }.replace("\n", " ")
                // One line when a warning is shown and two otherwise, so the extra warning row
                // still fits inside the fixed 150dp card height.
                Text(desc, maxLines = if (warn.isNotEmpty()) 1 else 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall)
            }
            // The right column gets tvOk = false whenever any warning text is given, so it shares
            // the same non-empty check as the warning row.
            Spacer(Modifier.width(10.dp))
            // right column: where the stream plays
            DeviceColumn(playsOn(stream, tvOk = warn.isEmpty()))
        }
    }
}
