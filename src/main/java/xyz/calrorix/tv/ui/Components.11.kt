package xyz.calrorix.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/** Continue Watching card. Horizontal artwork, "UP NEXT" badge, progress bar. */
@Composable
fun ContinueCard(c: CwItem, onFocus: () -> Unit, onLong: () -> Unit = {}, onClick: () -> Unit) {
    Column(Modifier.width(250.dp)) {
        Card(
            onClick = onClick,
            onLongClick = onLong,
            modifier = Modifier
                .width(250.dp).aspectRatio(16f / 9f)
                .onFocusChanged { if (it.isFocused) onFocus() },
            shape = CardDefaults.shape(RoundedCornerShape(10.dp)),
            colors = CardDefaults.colors(containerColor = C.paper3),
            scale = CardDefaults.scale(focusedScale = 1.05f),
            border = CardDefaults.border(focusedBorder = Border(BorderStroke(2.dp, C.ink), shape = RoundedCornerShape(10.dp)))
        ) {
            Box(Modifier.fillMaxSize()) {
                // Swaps the /w1280/ path segment for /w780/ because the card is only 250dp wide;
                // art URLs without that segment load unchanged.
                Img(c.art.replace("/w1280/", "/w780/"), Modifier.fillMaxSize())
                // Clear over the top half, then fading to 0xCC (about 80%) black at the bottom,
                // darkening the area under the progress bar.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.5f to Color(0), 1f to Color(0xCC000000))))
                if (c.next) {
                    Text("UP NEXT", style = MaterialTheme.typography.labelMedium,
                        color = C.accentInk, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                            .clip(RoundedCornerShape(5.dp)).background(C.accent).padding(horizontal = 6.dp, vertical = 1.dp))
                }
                // At zero or negative progress the bar is omitted entirely rather than shown as an
                // empty track.
                if (c.progress > 0f) {
                    Box(Modifier.align(Alignment.BottomStart).fillMaxSize().padding(10.dp), contentAlignment = Alignment.BottomStart) {
                        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x55FFFFFF)))
                        // Drawn after the track so it sits on top; progress is the filled fraction
                        // of the track width, e.g. 0.25 fills a quarter.
                        Box(Modifier.fillMaxWidth(c.progress).height(4.dp).clip(RoundedCornerShape(2.dp)).background(C.accent))
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(c.name, color = C.ink, style = MaterialTheme.typography.titleSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(c.subtitle, color = C.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}
