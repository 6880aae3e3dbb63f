package xyz.calrorix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/**
 * Drawn only while focused, in ink, so focus is told apart from the accent border that marks the
 * selected episode.
 */
private val focusRing = BorderStroke(2.dp, C.ink)

@Composable
fun EpisodeCard(
    ep: Episode,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Fixed at the card's width so the title and text lines below wrap or truncate to the card's
    // 220dp.
    Column(Modifier.width(220.dp)) {
        // The caller's modifier goes on the Card, not the Column, so focus and click modifiers
        // reach the focusable element. At 16:9 the card is about 124dp tall, and focus scales it
        // to 231dp wide.
        Card(
            onClick = onClick,
            colors = CardDefaults.colors(containerColor = C.paper3),
            shape = CardDefaults.shape(RoundedCornerShape(10.dp)),
            border = CardDefaults.border(
                border = if (selected) Border(border = BorderStroke(2.dp, C.accent),
                    shape = RoundedCornerShape(10.dp)) else Border.None,
                focusedBorder = Border(border = focusRing, shape = RoundedCornerShape(10.dp)),
            ),
            scale = CardDefaults.scale(focusedScale = 1.05f),
            modifier = modifier.width(220.dp).aspectRatio(16f / 9f),
        ) {
            Box(Modifier.fillMaxSize()) {
                Img(ep.thumbnail, Modifier.fillMaxSize())
                // Drawn after the image so it sits on top. The outer padding insets the badge 8dp
                // from the corner, and the inner padding, applied after the background, pads the
                // text inside the dark pill.
                Text(
                    "E${ep.number}",
                    color = C.ink,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xB3141110))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            ep.title, color = C.ink, style = MaterialTheme.typography.titleSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Empty facts or overview add no line, so cards without them stay shorter. Facts are cut
        // at one line with no ellipsis.
        if (ep.facts.isNotEmpty())
            Text(
                ep.facts, color = C.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1,
            )
        if (ep.overview.isNotEmpty())
            Text(
                ep.overview, color = C.muted, style = MaterialTheme.typography.bodySmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
    }
}
