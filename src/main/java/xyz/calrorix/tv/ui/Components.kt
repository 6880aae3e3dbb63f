package xyz.calrorix.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest

private val focusRing = BorderStroke(2.dp, C.ink)
private val chipBlack = Color(0xFF0B0B0B)
private val chipEdge = Color(0xFF8A8078)
private val deviceBlue = Color(0xFF1E3A8A)
private val deviceGrey = Color(0xFF3A322E)

@Composable
fun Img(url: String, modifier: Modifier = Modifier, scale: androidx.compose.ui.layout.ContentScale = ContentScale.Crop) {
    // An empty url draws a paper3 placeholder and issues no image request.
    if (url.isEmpty()) {
        Box(modifier.background(C.paper3))
        return
    }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    AsyncImage(
        model = ImageRequest.Builder(ctx).data(url).crossfade(140).build(),
        contentDescription = null,
        modifier = modifier,
        contentScale = scale,
    )
}

@Composable
fun PosterCard(
    meta: Meta,
    onClick: () -> Unit,
    onFocus: () -> Unit = {},
    width: Dp = 124.dp,
    modifier: Modifier = Modifier,
) {
    // Any rank above zero swaps in the numeral view. A rank of zero or below renders the normal
    // card.
    if (meta.rank > 0) { RankedPoster(meta, onClick, onFocus, width, modifier); return }
    Column(Modifier.width(width), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Card(
            onClick = onClick,
            modifier = modifier.width(width).aspectRatio(2f / 3f)
                .onFocusChanged { if (it.isFocused) onFocus() },
            shape = CardDefaults.shape(shape = RoundedCornerShape(10.dp)),
            colors = CardDefaults.colors(containerColor = C.paper3),
            scale = CardDefaults.scale(focusedScale = 1.05f),
            border = CardDefaults.border(
                focusedBorder = Border(border = focusRing, shape = RoundedCornerShape(10.dp)),
            ),
        ) {
            PosterFace(meta)
        }
    }
}

@Composable
private fun PosterFace(meta: Meta) {
    Box(Modifier.fillMaxSize()) {
        // With no poster, the gradient and a short name label stand in for the image.
        if (meta.poster.isNotEmpty()) {
            Img(meta.poster, Modifier.fillMaxSize())
        } else {
            Box(Modifier.fillMaxSize().background(FrostScrim))
            Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(C.paper4, C.paper3))))
            ShortLabel(meta.name)
        }
        // Badges at the top corners, overhanging the card edge: watch time on the left,
        // score on the right.
        val time = formatWatchTime(meta.runtime)
        // The badge is left out whenever the formatted runtime is empty. The same rule applies to
        // the score below.
        if (time.isNotEmpty()) {
            ChipPill(Modifier.align(Alignment.TopStart).offset(x = (-7).dp, y = (-4).dp), onLarge = false) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LockupMark(22.dp)
                    Spacer(Modifier.width(5.dp))
                    Glyph(Glyphs.CLOCK, 12.dp, C.ink)
                    Spacer(Modifier.width(4.dp))
                    // "tnum" selects tabular figures, so every digit has equal width and the badge
                    // keeps its size as values change.
                    Text(
                        time,
                        fontFamily = Inter,
                        fontSize = 13.sp,
                        color = C.ink,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
        val score = formatScore(meta.relScore)
        if (score.isNotEmpty()) {
            ChipPill(Modifier.align(Alignment.TopEnd).offset(x = 7.dp, y = (-4).dp), onLarge = true) {
                Glyph(Glyphs.STAR, 14.dp, C.accent)
                Spacer(Modifier.width(4.dp))
                Text(score, fontFamily = Inter, fontSize = 13.sp, color = C.ink, style = TextStyle(fontFeatureSettings = "tnum"))
            }
        }
    }
}

// White pill badge with a darker hairline edge and an offset flat shadow.
@Composable
private fun ChipPill(modifier: Modifier, onLarge: Boolean, content: @Composable () -> Unit) {
    // A 999 dp radius is clamped to half the chip height, which gives round pill ends at any size.
    val shape = RoundedCornerShape(999.dp)
    // Drawn beneath the white fill: hairline edge first, then a 30 % black flat shadow.
    val scale = if (onLarge) 0.8f else 1f
    Row(
        modifier
            .drawBehind {
                // The edge rect is 1 px taller than the chip, so once the white fill covers it
                // only a 1 px hairline shows along the bottom. A 30 px chip gets a 31 px edge.
                drawRoundRect(chipEdge, size = size.copy(height = size.height + 1f), cornerRadius = CornerRadius(999f))
            }
            .drawBehind {
                drawRoundRect(
                    color = chipBlack.copy(alpha = 0.3f),
                    topLeft = Offset(3f * scale, 3f * scale),
                    size = size,
                    cornerRadius = CornerRadius(999f * scale),
                )
            }
            .background(Color.White, shape)
            .padding(
                start = if (onLarge) 8.dp else 7.dp,
                end = if (onLarge) 10.dp else 9.dp,
                top = if (onLarge) 3.dp else 2.dp,
                bottom = if (onLarge) 5.dp else 4.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the watch-time chip sets LocalContentColor to chipBlack for content that reads it.
        // The score chip keeps the inherited color.
        if (onLarge) content() else CompositionLocalProvider(LocalContentColor provides chipBlack) { content() }
    }
}

// Poster shown as its large rank numeral.
@Composable
private fun RankedPoster(meta: Meta, onClick: () -> Unit, onFocus: () -> Unit, width: Dp, modifier: Modifier) {
    val f = Inter
    Box(modifier.width(width)) {
        // The letterSpacing of -3 sp tightens the gap between digits of multi-digit ranks.
        Text(
            "${meta.rank}",
            fontFamily = f,
            fontWeight = FontWeight.W900,
            fontSize = 76.8.sp,
            letterSpacing = (-3).sp,
            color = C.ink3,
            modifier = Modifier.align(Alignment.BottomStart),
        )
    }
}
