package xyz.calrorix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

private val focusRing = BorderStroke(2.dp, C.ink)

/** Poster image, or the title on a plain background when there is no poster. */
@Composable
private fun PosterFace(meta: Meta) {
    // An empty poster value falls back to the title, cut to five lines with an ellipsis.
    if (meta.poster.isNotEmpty()) {
        Img(meta.poster, Modifier.fillMaxSize())
    } else {
        Box(
            Modifier.fillMaxSize().background(C.paper3).padding(10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                meta.name,
                color = C.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 5,
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}

/**
 * Poster card in a ranked row, with the rank drawn large behind its left edge.
 */
@Composable
private fun RankedPoster(
    meta: Meta,
    onClick: () -> Unit,
    onFocus: () -> Unit,
    width: Dp,
    modifier: Modifier
) {
    // Space reserved left of the card for the rank numeral; two digits need more.
    val rankWidth = if (meta.rank >= 10) 78.dp else 54.dp
    // Outer width covers the card plus the rank gutter, e.g. width 120dp gives 198dp for rank 12
    // and 174dp for rank 7.
    Box(Modifier.width(width + rankWidth)) {
        // Outlined rank numeral behind the card's left edge.
        Text(
            meta.rank.toString(),
            modifier = Modifier.align(Alignment.BottomStart).offset(0.dp, 14.dp),
            style = TextStyle(
                color = Color(0xFFF6F1EA), fontSize = 116.sp, fontWeight = FontWeight.Black,
                letterSpacing = (-6).sp, drawStyle = Stroke(width = 5f, join = StrokeJoin.Round)
            )
        )
        // Declared after the numeral so it draws on top of it. Start padding comes before width,
        // so the card keeps the full width and sits right of the gutter. onFocus runs only when
        // focus is gained, not when it is lost.
        Card(
            onClick = onClick,
            modifier = modifier
                .padding(start = rankWidth)
                .width(width)
                .aspectRatio(2f / 3f)
                .onFocusChanged { if (it.isFocused) onFocus() },
            shape = CardDefaults.shape(shape = RoundedCornerShape(10.dp)),
            colors = CardDefaults.colors(containerColor = C.paper3),
            scale = CardDefaults.scale(focusedScale = 1.05f),
            border = CardDefaults.border(
                focusedBorder = Border(focusRing, shape = RoundedCornerShape(10.dp))
            )
        ) {
            PosterFace(meta)
        }
    }
}
