/*
 * Builds the app's shared TV interface pieces: poster, episode, continue-watching and stream
 * cards, plus pill buttons, avatars, section titles, toasts and fade backgrounds. Both poster
 * variants draw through PosterFace, which lays an image or a title fallback under corner chips
 * whose text comes from formatWatchTime and formatScore. A stream card combines a header, NetBadge
 * for the probe result, TagRow for language flags and format tiles, and DeviceColumn. The format
 * tiles and the device levels are both guessed from the lowercased title, name and file name:
 * streamFormats feeds FormatLogo, and playsOn feeds playsOnLevel and DeviceIcon. Focus is shown by
 * scaling and an ink ring, which stays separate from the accent border used for selection.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.util.Locale
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import xyz.calrorix.tv.R
import xyz.calrorix.tv.Langs
import xyz.calrorix.tv.StreamProbe

// The focus ring is drawn only while focused, in ink, so focus is told apart from the accent
// border that marks the selected episode.
private val focusRing = BorderStroke(2.dp, C.ink)
// Chip black palette, with a thin edge to set it off from a dark background.
private val chipBlack = Color(0xFF0B0B0B)
/**
 * Also used as the border of the format tiles, as the divider inside the 4K+HDR tile and as the
 * hairline under the white chips.
 */
private val chipEdge = Color(0xFF8A8078)
/**
 * Tile fill for a device at state 2. Every other state uses deviceGrey.
 */
private val deviceBlue = Color(0xFF1E3A8A)
/**
 * Tile fill for device states other than 2.
 */
private val deviceGrey = C.paper4
/** Frosted wash behind a poster that has no image. */
private val FrostScrim = Brush.verticalGradient(listOf(Color(0x33FFFFFF), Color(0x0DFFFFFF)))

/** The app's typeface, shipped as res/font/inter.ttf. */
val Inter = FontFamily(Font(R.font.inter))

/** A stream's format badge: its [kind] picks the look, [label] the text. */
private data class Fmt(val kind: String, val label: String = "")

/** A runtime such as "148 min", "2h 28min" or "PT2H28M" as "2h 28m"; "" when there is none. */
internal fun formatWatchTime(runtime: String): String {
    // Lowercasing with Locale.ROOT lets the upper-case "H" and "M" in forms like "PT2H28M" match
    // the lowercase patterns, whatever the device locale.
    val t = runtime.lowercase(Locale.ROOT)
    // Hours are the first run of digits followed by optional spaces and an "h". With no match,
    // hours are 0.
    val h = Regex("(\\d+)\\s*h").find(t)?.groupValues?.get(1)?.toInt() ?: 0
    // Minutes are the first run of digits followed by an "m", so "28min" gives 28. With no "m"
    // match, a bare number counts as minutes only when no hours were found. So "90" gives 90
    // minutes, while "2h" gives 0 minutes instead of reusing the 2.
    val m = Regex("(\\d+)\\s*m").find(t)?.groupValues?.get(1)?.toInt()
        ?: if (h == 0) Regex("\\d+").find(t)?.value?.toInt() ?: 0 else 0
    // Traces: "148 min" gives 0 + 148 = 148, shown as "2h 28m". "PT2H28M" gives 120 + 28, the same
    // result. "2h" gives 120, shown as "2h". "45" gives "45m".
    val total = h * 60 + m
    return when {
        // Empty text, text without digits and a total of zero all give "", which PosterFace tests
        // to leave out the watch-time chip.
        total <= 0 -> ""
        total < 60 -> "${total}m"
        total % 60 == 0 -> "${total / 60}h"
        else -> "${total / 60}h ${total % 60}m"
    }
}

/** A score out of ten with one decimal; "" when there is none. */
internal fun formatScore(score: Double): String =
    if (score > 0) String.format(Locale.US, "%.1f", score) else ""

/** The app's mark on the watch-time chip: a solid accent disc. */
@Composable
private fun LockupMark(size: Dp) {
    // A circle clip over a filled background gives a solid disc whose diameter is the given size;
    // PosterFace passes 22dp.
    Box(Modifier.size(size).clip(CircleShape).background(C.accent))
}

/**
 * Shows the image at url through Coil, cropped by default. An empty url draws a flat placeholder
 * box with the caller's modifier instead, so the slot keeps its size. No content description is
 * given, so accessibility services treat the image as decorative.
 */
@Composable
fun Img(url: String, modifier: Modifier = Modifier, scale: ContentScale = ContentScale.Crop) {
    // The early return keeps AsyncImage from ever receiving an empty model.
    if (url.isEmpty()) {
        Box(modifier.background(C.paper3))
        return
    }
    val ctx = LocalContext.current
    // crossfade(140) fades the loaded image in over 140 ms instead of swapping it in abruptly.
    AsyncImage(
        model = ImageRequest.Builder(ctx).data(url).crossfade(140).build(),
        contentDescription = null,
        modifier = modifier,
        contentScale = scale,
    )
}

/**
 * A 2:3 portrait poster card. A rank above zero hands all the parameters to RankedPoster. The
 * Column is fixed to the given width, and the card's height follows from the aspect ratio: the
 * default 124dp width gives a 186dp height. onFocus fires each time the card gains focus, never
 * when it loses focus.
 */
@Composable
fun PosterCard(
    meta: Meta,
    onClick: () -> Unit,
    onFocus: () -> Unit = {},
    width: Dp = 124.dp,
    modifier: Modifier = Modifier,
) {
    // The return keeps the plain layout below from also being composed for a ranked item.
    if (meta.rank > 0) { RankedPoster(meta, onClick, onFocus, width, modifier); return }
    Column(Modifier.width(width), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The caller's modifier goes on the Card, not on the Column, so extra sizing or focus
        // modifiers act on the clickable card itself.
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

/**
 * Fills the card: either the poster image, or a fallback of two gradient layers with the title on
 * top. The watch-time and score chips are drawn over both. RankedPoster and PosterCard share this
 * face, so both variants look the same inside the card.
 */
@Composable
private fun PosterFace(meta: Meta) {
    Box(Modifier.fillMaxSize()) {
        if (meta.poster.isNotEmpty()) {
            Img(meta.poster, Modifier.fillMaxSize())
        } else {
            // Children of a Box draw in order, so the linear gradient on the next line is laid
            // over this frosted wash.
            Box(Modifier.fillMaxSize().background(FrostScrim))
            Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(C.paper4, C.paper3))))
            // ShortLabel is composed last in the fallback, so the title sits above both gradient
            // layers.
            ShortLabel(meta.name)
        }
        // Badges at the top corners, overhanging the card edge: watch time on the left,
        // score on the right.
        val time = formatWatchTime(meta.runtime)
        // The chip is composed only when formatWatchTime returned text. A missing or zero runtime
        // leaves the top-left corner empty.
        if (time.isNotEmpty()) {
            // onLarge = false selects the smaller padding and a shadow offset of 3px. It also
            // makes ChipPill provide chipBlack as the content colour.
            ChipPill(Modifier.align(Alignment.TopStart).offset(x = (-7).dp, y = (-4).dp), onLarge = false) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LockupMark(22.dp)
                    Spacer(Modifier.width(5.dp))
                    Glyph(Glyphs.CLOCK, C.ink, 12.dp)
                    Spacer(Modifier.width(4.dp))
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
        // A relScore of zero or less formats to "", so no score chip is drawn.
        val score = formatScore(meta.relScore)
        if (score.isNotEmpty()) {
            // onLarge = true selects the larger padding and a shadow scaled to 0.8. Its content
            // keeps the content colour inherited from the card.
            ChipPill(Modifier.align(Alignment.TopEnd).offset(x = 7.dp, y = (-4).dp), onLarge = true) {
                Glyph(Glyphs.STAR, C.accent, 14.dp)
                Spacer(Modifier.width(4.dp))
                Text(score, fontFamily = Inter, fontSize = 13.sp, color = C.ink, style = TextStyle(fontFeatureSettings = "tnum"))
            }
        }
    }
}

// White pill badge with a darker hairline edge and an offset flat shadow.
@Composable
private fun ChipPill(modifier: Modifier, onLarge: Boolean, content: @Composable () -> Unit) {
    // A 999dp radius is larger than half of any chip's height, so both ends are fully rounded.
    val shape = RoundedCornerShape(999.dp)
    // Drawn beneath the white fill: hairline edge first, then a 30 % black flat shadow.
    val scale = if (onLarge) 0.8f else 1f
    Row(
        modifier
            .drawBehind {
                // This rectangle is 1px taller than the chip, so it shows as a thin edge under the
                // bottom of the white fill.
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
        // Only the small chip provides chipBlack as LocalContentColor, so only there does content
        // that reads the ambient colour turn black. The Text calls in PosterFace pass their colour
        // explicitly, and an explicit colour takes precedence.
        if (onLarge) content() else CompositionLocalProvider(LocalContentColor provides chipBlack) { content() }
    }
}

// Level for a device: 2 with no heavy traits, 1 with one or two, 0 otherwise
// or when the stream is plain http or has lossless audio.
private fun playsOnLevel(http: Boolean, losslessAudio: Boolean, heavyFlags: Int): Int {
    // level starts at 0, so plain http or lossless audio skips both branches and returns 0.
    var level = 0
    if (!http && !losslessAudio) {
        // Traces: 0 heavy traits gives 2, 2 traits give 1, and 3 traits give 0.
        if (heavyFlags == 0) {
            level = 2
        } else if (heavyFlags <= 2) {
            level = 1
        }
    }
    return level
}

/** The title on a plain background, for a poster that has no image. */
@Composable
private fun ShortLabel(name: String) {
    // The title is cut to five lines with an ellipsis.
    Box(
        Modifier.fillMaxSize().padding(10.dp),
        contentAlignment = Alignment.Center
    ) {
        // The title is centred inside 10dp of padding, so it never touches the card edge.
        Text(
            name,
            color = C.ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 5,
            style = MaterialTheme.typography.titleSmall
        )
    }
}

/**
 * A poster with its rank drawn as a large outlined numeral to its left. The Box is widened by
 * rankWidth: a 124dp card with rank 3 gives a 178dp box, and rank 12 gives a 202dp box. The card
 * itself keeps the same 2:3 shape, focus ring and focus callback as PosterCard.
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
    // A Box draws its children in order, so the numeral is drawn first and the card covers it
    // wherever the two overlap.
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
        // The start padding of rankWidth is the first step of the card's modifier, so the card
        // sits to the right of the space reserved for the numeral.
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

/**
 * An episode tile in a fixed 220dp column. The 16:9 thumbnail is about 124dp tall. When selected
 * is true, a 2dp accent border marks the episode while it is unfocused. Focus swaps that border
 * for the ink focus ring, so the two states stay distinguishable.
 */
@Composable
fun EpisodeCard(
    ep: Episode,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(Modifier.width(220.dp)) {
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
            // The thumbnail goes through Img, so an empty thumbnail shows the flat placeholder.
            // The "E" plus number label sits bottom-left on a translucent dark chip over the
            // image.
            Box(Modifier.fillMaxSize()) {
                Img(ep.thumbnail, Modifier.fillMaxSize())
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
        // The facts and overview lines are composed only when non-empty, so no blank rows take up
        // height under the title.
        if (ep.facts.isNotEmpty())
            Text(
                ep.facts, color = C.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1,
            )
        if (ep.overview.isNotEmpty())
            // The overview is capped at two lines with an ellipsis.
            Text(
                ep.overview, color = C.muted, style = MaterialTheme.typography.bodySmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
    }
}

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
    val shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp))
    // A fixed 332×150dp surface. Focus swaps the container and content colours, so children that
    // don't pass their own colour follow the swap.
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
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // header: source mark · quality chip · addon name
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // source logo/initial tile 22dp
                    Box(Modifier.size(22.dp).clip(RoundedCornerShape(6.dp))
                        .background(C.paper4),
                        contentAlignment = Alignment.Center) {
                        // The logo is used only when it looks like a URL. Otherwise the tile shows
                        // the first letter of the trimmed addon name, uppercased; an empty addon
                        // gives an empty tile.
                        if (stream.logo.startsWith("http")) {
                            Img(stream.logo, Modifier.fillMaxSize(), ContentScale.Fit)
                        } else Text(stream.addon.trim().take(1).uppercase(),
                            style = MaterialTheme.typography.labelMedium)
                    }
                    Spacer(Modifier.width(8.dp))
                    // The quality chip and its trailing spacer appear only when quality is
                    // non-empty, so the addon name moves left otherwise.
                    if (stream.quality.isNotEmpty()) {
                        Text(stream.quality,
                            modifier = Modifier.clip(RoundedCornerShape(5.dp))
                                .background(C.accent).padding(horizontal = 6.dp, vertical = 1.dp),
                            color = C.accentInk, style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.width(8.dp))
                    }
                    // The addon name falls back to the stream name when the addon is empty.
                    Text(stream.addon.ifEmpty { stream.name }, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
                }
                // Together with the next spacer, this puts 11dp between the header and the meta
                // row.
                Spacer(Modifier.height(6.dp))
                // meta row: network badge · remembered-choice marker
                Spacer(Modifier.height(5.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // NetBadge shows "Checking…" while probe is still null.
                    NetBadge(probe, stream.bitrate)
                if (stream.remembered) {
                    Spacer(Modifier.width(8.dp))
                    Text("★ Your usual", color = C.accent, maxLines = 1,
                        style = MaterialTheme.typography.labelMedium)
                }
                }
                // TagRow emits nothing at all when it finds neither formats nor language tags.
                TagRow(stream)
                Spacer(Modifier.height(3.dp))
                // playback warning, shown below the tag row when one is given
                if (warn.isNotEmpty()) {
                    // A non-empty warn also drives the TV device to level 0 through tvOk below.
                    Text("May not play: $warn", color = C.accent, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
                }
                // filename/description (1 line with a warning, else 2)
                val desc = stream.title.ifEmpty { stream.name }.replace("\n", " ")
                // With a warning the description gets only one line, so everything still fits the
                // fixed 150dp height. Newlines were replaced with spaces above, so line breaks in
                // the title can't add lines.
                Text(desc, maxLines = if (warn.isNotEmpty()) 1 else 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall)
            }
            // The right column holds three device tiles from playsOn. The TV level depends only on
            // whether warn is empty.
            Spacer(Modifier.width(10.dp))
            // right column: where the stream plays
            DeviceColumn(playsOn(stream, tvOk = warn.isEmpty()))
        }
    }
}

/**
 * Scans the combined, lowercased title, name and file name for format markers and returns at most
 * four badges, in this order: picture, Dolby Vision, audio codec, channels, source, codec, CAM.
 * Trace for "Movie.2160p.HDR10+.DV.Atmos.TrueHD.7.1.Remux.HEVC": the result is uhdhdr "HDR10+",
 * dolby "VISION", dolby "ATMOS" and chip "7.1". REMUX and HEVC are found but cut by the limit of
 * four.
 */
private fun streamFormats(s: Stream): List<Fmt> {
    val text = ("${s.title} ${s.name} ${s.filename}").lowercase(Locale.ROOT)
    val out = mutableListOf<Fmt>()

    // Resolution / range
    val is4k = Regex("""2160p|\b4k\b|\buhd\b""").containsMatchIn(text)
    // Any "hdr" counts as HDR. The hdr10+ spellings only change the label on the next line.
    val isHdr = Regex("""hdr10\+|hdr10plus""").containsMatchIn(text) || text.contains("hdr")
    val hdrLabel = if (Regex("""hdr10\+|hdr10plus""").containsMatchIn(text)) "HDR10+" else "HDR"
    val isDv = Regex("""dolby.?vision|\bdovi\b|\bdv\b""").containsMatchIn(text)

    // 4K and HDR together share one combined tile instead of taking two badge slots.
    if (is4k && isHdr) out.add(Fmt("uhdhdr", hdrLabel)) else {
        if (is4k) out.add(Fmt("uhd"))
        if (isHdr) out.add(Fmt("hdr", hdrLabel))
    }
    // Dolby Vision is tested separately, so a stream can carry two "dolby" tiles, one for VISION
    // and one for audio.
    if (isDv) out.add(Fmt("dolby", "VISION"))

    // Audio
    when {
        // Only the first matching audio codec is added, so Atmos wins over TrueHD or DTS named in
        // the same text.
        text.contains("atmos") -> out.add(Fmt("dolby", "ATMOS"))
        Regex("""ddp|dd\+|eac3|e-ac-3""").containsMatchIn(text) -> out.add(Fmt("dolby", "DIGITAL+"))
        text.contains("truehd") -> out.add(Fmt("dolby", "TRUEHD"))
        // "dts-hd" and "dts.hd" get the DTS-HD label; any other "dts" gets plain DTS.
        text.contains("dts") -> out.add(Fmt("dts", if (text.contains("dts-hd") || text.contains("dts.hd")) "DTS-HD" else "DTS"))
    }
    when {
        // 7.1 is tested before 5.1, so at most one channel chip is added.
        text.contains("7.1") -> out.add(Fmt("chip", "7.1"))
        text.contains("5.1") -> out.add(Fmt("chip", "5.1"))
    }

    // Source & codec
    when {
        // Only the first matching source is added: REMUX before Blu-ray before WEB-DL.
        text.contains("remux") -> out.add(Fmt("source", "REMUX"))
        Regex("""blu-?ray|bdrip""").containsMatchIn(text) -> out.add(Fmt("source", "BLURAY"))
        Regex("""web-?dl""").containsMatchIn(text) -> out.add(Fmt("source", "WEB-DL"))
    }
    when {
        // HEVC is tested before AV1, so at most one codec badge is added.
        Regex("""hevc|x265|h\.?265""").containsMatchIn(text) -> out.add(Fmt("source", "HEVC"))
        text.contains("av1") -> out.add(Fmt("source", "AV1"))
    }
    // CAM marks camera or telesync captures and is added last, so the limit of four can cut it.
    if (Regex("""\bcam\b|hdcam|telesync|\bts\b""").containsMatchIn(text)) out.add(Fmt("cam", "CAM"))

    // The cap of four keeps the tag row to one line. TagRow may cut this to three.
    return out.take(4)
}
/**
 * Draws two mirrored half-disc shapes side by side, used in the "dolby" tile. At h = 9dp the
 * canvas is 18.9dp wide. Each shape spans 0.82 of the height, which leaves a gap of 0.46 of the
 * height between them.
 */
@Composable
private fun DoubleD(h: Dp, tint: Color) {
    val x = h * 2.1f
    Canvas(Modifier.size(width = x, height = h)) {
        // w is the canvas height, used as the diameter of each half-disc.
        val w = size.height
        // Starting at 90° and sweeping 180° clockwise covers the left half of the circle.
        // useCenter fills it as a solid half-disc.
        drawArc(
            color = tint,
            startAngle = 90f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = Offset(0f, 0f),
            size = Size(w, w)
        )
        // The left bar starts at the half-disc's centre and is 0.32w wide, squaring off its right
        // side.
        drawRect(tint, topLeft = Offset(w / 2, 0f), size = Size(w * 0.32f, w))
        // The right bar mirrors the left one, ending 0.5w before the canvas's right edge.
        drawRect(tint, topLeft = Offset(size.width - (w * 0.32f + w / 2), 0f), size = Size(w * 0.32f, w))
        // Starting at -90° and sweeping 180° covers the right half of the circle at the far end of
        // the canvas.
        drawArc(
            color = tint,
            startAngle = -90f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = Offset(size.width - w, 0f),
            size = Size(w, w)
        )
    }
}

// ────────────────────────────── Chip ──────────────────────────────
// Small badge for a format, styled by its kind.
@Composable
private fun FormatLogo(f: Fmt) {
    // One 4dp-rounded shape is shared by every tile, so clip and border outline match.
    val tileShape = RoundedCornerShape(4.dp)
    // Dispatches on Fmt.kind. "chip" and "source" fall through to the plain grey tile. "uhd" and
    // "cam" show fixed text and ignore the label.
    when (f.kind) {
        "uhd" ->
                Column(
                        Modifier.clip(tileShape)
                                .background(chipBlack)
                                .border(1.dp, chipEdge, tileShape)
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                            "4K",
                            color = Color.White,
                            fontSize = 11.sp,
                            lineHeight = 11.sp,
                            fontWeight = FontWeight.Black
                    )
                    Text(
                            "ULTRA HD",
                            color = Color(0xFFD9D2C9),
                            fontSize = 5.sp,
                            lineHeight = 5.sp,
                            letterSpacing = 0.6.sp
                    )
                }
        "uhdhdr" ->
                Row(
                        Modifier.clip(tileShape)
                                .background(chipBlack)
                                .border(1.dp, chipEdge, tileShape)
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                            "4K",
                            color = Color.White,
                            fontSize = 11.sp,
                            lineHeight = 11.sp,
                            fontWeight = FontWeight.Black
                    )
                    // A 1dp-wide, 10dp-tall divider in the edge colour, with 4dp of space on each
                    // side.
                    Box(Modifier.padding(horizontal = 4.dp).width(1.dp).height(10.dp).background(chipEdge))
                    Text(
                            f.label,
                            color = Color(0xFFFFD166),
                            fontSize = 10.sp,
                            lineHeight = 10.sp,
                            fontWeight = FontWeight.Black
                    )
                }
        "dts" ->
                Box(
                        Modifier.clip(tileShape)
                                .background(chipBlack)
                                .border(1.dp, chipEdge, tileShape)
                                .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    Text(
                            f.label,
                            color = Color(0xFF59C2FF),
                            fontSize = 10.sp,
                            lineHeight = 10.sp,
                            fontWeight = FontWeight.Black,
                            fontStyle = FontStyle.Italic
                    )
                }
        "dolby" ->
                Row(
                        Modifier.clip(tileShape)
                                .background(chipBlack)
                                .border(1.dp, chipEdge, tileShape)
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    // Double-D glyph.
                    DoubleD(9.dp, Color.White)
                    Spacer(Modifier.width(4.dp))
                    Text(
                            f.label,
                            color = Color.White,
                            fontSize = 8.sp,
                            lineHeight = 8.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.8.sp
                    )
                }
        "hdr" ->
                Box(
                        Modifier.clip(tileShape)
                                .background(chipBlack)
                                .border(1.dp, chipEdge, tileShape)
                                .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    Text(
                            f.label,
                            color = Color(0xFFFFD166),
                            fontSize = 10.sp,
                            lineHeight = 10.sp,
                            fontWeight = FontWeight.Black
                    )
                }
        "cam" ->
                // Cinema badge — red, no border.
                Text(
                        "CAM",
                        Modifier.clip(tileShape)
                                .background(Color(0xFFEF5350))
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                )
        else ->
                Text(
                        f.label,
                        Modifier.clip(tileShape)
                                .background(C.paper4)
                                .padding(horizontal = 5.dp, vertical = 3.dp),
                        color = Color(0xFFF6F1EA),
                        fontSize = 9.sp,
                        lineHeight = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.4.sp
                )
    }
}

// Guesses from the stream's title, name and file name where it can play.
private fun playsOn(s: Stream, tvOk: Boolean): Where {
    // Builds the same combined, lowercased text as streamFormats, but with its own patterns.
    val text = "${s.title} ${s.name} ${s.filename}".lowercase(Locale.ROOT)
    val http = s.url.startsWith("http://")
    val hevc = Regex("hevc|x265|h\\.?265").containsMatchIn(text)
    val av1 = text.contains("av1")
    // 10-bit, HDR and Dolby Vision markers all fold into the single high-depth trait, so they
    // count once in total.
    val highDepth = Regex("10.?bit|hi10|hdr|dolby.?vision|\\bdv\\b").containsMatchIn(text)
    val mkv = text.contains("mkv")
    // The "ac3" pattern also matches "eac3", so any of these markers sets the one surround trait.
    val surround = Regex("ac3|eac3|e-ac-3|ddp|dd\\+|atmos").containsMatchIn(text)
    // Any "dts", including DTS-HD, counts as lossless audio, which forces level 0 in both
    // playsOnLevel results.
    val losslessAudio = Regex("truehd|dts").containsMatchIn(text)
    val uhd = Regex("2160p|\\b4k\\b|\\buhd\\b").containsMatchIn(text)
    val heavyFlags = listOf(hevc, av1, highDepth, surround, uhd).count { it }
    // The second count also treats mkv as a heavy trait, so the two levels differ only when the
    // text mentions mkv.
    val heavyFlagsWithMkv = listOf(hevc, av1, highDepth, surround, uhd, mkv).count { it }
    // The first level comes only from tvOk: 2 or 0. Traces: "film.x265.mkv" over https gives 1
    // heavy trait, or 2 with mkv, so both levels are 1. "film.mkv" gives 2 without mkv and 1 with
    // it. Any plain http URL gives 0 for both.
    return Where(
        if (tvOk) 2 else 0,
        playsOnLevel(http, losslessAudio, heavyFlagsWithMkv),
        playsOnLevel(http, losslessAudio, heavyFlags)
    )
}

// ── Device icons in state colours ───────────────────
// state: 0 = can't (slashed), 1 = outlined, 2 = direct (highlighted)

@Composable
private fun DeviceIcon(kind: String, state: Int, size: Dp = 26.dp) {
    // State 2 uses the blue fill. Every other value, including ones outside 0 to 2, uses grey.
    val bg = when (state) { 2 -> deviceBlue; else -> deviceGrey }
    val fg = when (state) {
        2 -> Color(0xFFFFFFFF)
        // A state of 3 or more gets the grey foreground of state 0, but no slash and no border.
        1 -> Color(0xFFA9B8E8)
        else -> Color(0xFF7A716A)
    }
    // The tile is 12dp larger than the icon, 38dp by default. Only state 1 gets the 2dp blue
    // outline.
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
            // The stroke is 9% of the icon width, so a 26dp icon uses about 2.34dp lines.
            val stroke = w * 0.09f
            val sk = Stroke(width = stroke)
            when (kind) {
                "tv" -> {
                    // TV: an outlined screen from 12% to 74% of the height, with a stand line at
                    // 90%.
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
                    // Phone: a centred outline 48% of the width wide and the full height tall,
                    // with a small dot near the bottom.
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
                    // Any kind other than "tv" or "phone" draws this monitor: a screen, a short
                    // neck line and a base line.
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
            // The slash runs from the bottom-left to the top-right corner and is drawn after the
            // device, so it crosses over it.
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

@Composable
private fun DeviceColumn(where: Where) {
    // Draws the TV, phone and PC tiles top to bottom, 6dp apart, in a fixed order.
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
    // Reads the same three text fields as streamFormats and playsOn.
    val src = stream.title + " " + stream.name + " " + stream.filename
    val langFlags = Langs.flagsInText(src)
    val mapped = Langs.scan(src).map { Langs.flag(it) }.filter { it.isNotEmpty() }
    // Joins both flag sources and drops duplicates, keeping the order in which they first appear.
    val flags = (langFlags + mapped).distinct()
    // A multi-language release with fewer than two known flags gets a globe marker.
    val showGlobe = Langs.isMulti(src) && flags.size < 2
    // The globe, when shown, always comes before the flags.
    val tags = (if (showGlobe) listOf(Langs.globe()) else emptyList()) + flags
    // Any tag takes one format slot, so the flags get room on the row.
    val maxFmt = if (tags.isEmpty()) 4 else 3
    val formats = streamFormats(stream).take(maxFmt)
    // When nothing is found the function returns before the Row, so no 5dp padding or 22dp height
    // is reserved.
    if (formats.isEmpty() && tags.isEmpty()) return
    Row(
        modifier = Modifier.padding(top = 5.dp).height(22.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (f in formats) FormatLogo(f)
        // At most five tags are joined with no separator.
        if (tags.isNotEmpty()) Text(tags.take(5).joinToString(""), fontSize = 13.sp, maxLines = 1)
    }
}

/** Pill button with a thick border when focused. */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    primary: Boolean = false,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The focused state grows the button by 7%, draws a 3dp ink ring with 50% rounded corners for
    // a full pill, and lightens the container colour. Primary buttons use the accent colours.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
        scale = ButtonDefaults.scale(focusedScale = 1.07f),
        border = ButtonDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(3.dp, C.ink),
                shape = RoundedCornerShape(50),
            )
        ),
        colors = ButtonDefaults.colors(
            containerColor = if (primary) C.accent else C.paper3,
            contentColor = if (primary) C.accentInk else C.ink,
            focusedContainerColor = Color(if (primary) 0xFFFF7A45 else 0xFF433A35),
            focusedContentColor = if (primary) C.accentInk else C.ink,
        ),
    ) {
        // A non-null icon is drawn at 18dp, with a 6dp gap before the label.
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** Circular initial avatar. */
@Composable
fun Avatar(name: String, size: Dp = 32.dp) {
    // Uses the first character of the trimmed name, uppercased. A blank name shows "?".
    val letter = name.trim().take(1).uppercase().ifEmpty { "?" }
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(C.accent),
        contentAlignment = Alignment.Center,
    ) {
        Text(letter, color = C.accentInk, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The bottom padding is applied after the caller's modifier, so it always adds 10dp below the
    // title.
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        color = C.ink,
        modifier = modifier.padding(bottom = 10.dp),
    )
}

@Composable
fun Toast(msg: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so any positioning it applies happens before the clip and
    // the translucent fill.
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
    // The grade checks run top to bottom. Any grade not named here, including ones added to the
    // enum later, falls to green.
    val (col, txt) = when {
        // A null result means the probe has not finished.
        r == null -> Color(0xFF6E6560) to "Checking…"
        r.grade == StreamProbe.Grade.FAILED -> Color(0xFFFF5A4E) to "Not responding"
        // The "to" infix binds looser than "+", so the "needs" suffix is part of the text. Trace
        // with ms 180, mbps 4.2 and bitrate 8.0: "180 ms · 4.2 Mbps (needs 8.0 Mbps)". fmtMbps
        // truncates from 10 up, so 12.9 shows as "12 Mbps". It formats decimals with the default
        // locale.
        r.grade == StreamProbe.Grade.BAD -> Color(0xFFFF5A4E) to
            "${r.ms} ms · ${fmtMbps(r.mbps)}" + if (bitrate > 0) " (needs ${fmtMbps(bitrate)})" else ""
        r.grade == StreamProbe.Grade.OK -> Color(0xFFF5C542) to "${r.ms} ms · ${fmtMbps(r.mbps)}"
        else -> Color(0xFF3DDC84) to "${r.ms} ms · ${fmtMbps(r.mbps)}"
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 9dp coloured dot carries the grade; the text on its right gives the numbers.
        Box(Modifier.size(9.dp).clip(CircleShape).background(col))
        Spacer(Modifier.width(6.dp))
        Text(txt, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}

/** Formats a throughput in Mbps: whole numbers from 10 up, one decimal below. */
private fun fmtMbps(m: Double) = if (m >= 10) "${m.toInt()} Mbps" else "${"%.1f".format(m)} Mbps"

/** Continue Watching card. Horizontal artwork, "UP NEXT" badge, progress bar. */
@Composable
fun ContinueCard(c: CwItem, onFocus: () -> Unit, onLong: () -> Unit = {}, onClick: () -> Unit) {
    // A 250dp-wide 16:9 card, about 141dp tall, that also accepts a long press. onFocus fires only
    // when the card gains focus.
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
                // A "/w1280/" segment in the art URL is swapped for "/w780/", which asks for the
                // smaller variant. Other URLs pass through unchanged.
                Img(c.art.replace("/w1280/", "/w780/"), Modifier.fillMaxSize())
                // Color(0) is fully transparent, so the scrim starts halfway down the card and
                // deepens to the bottom, keeping the badge and bar readable.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.5f to Color(0), 1f to C.scrim)))
                // The accent "UP NEXT" label appears top-left only when c.next is true.
                if (c.next) {
                    Text("UP NEXT", style = MaterialTheme.typography.labelMedium,
                        color = C.accentInk, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                            .clip(RoundedCornerShape(5.dp)).background(C.accent).padding(horizontal = 6.dp, vertical = 1.dp))
                }
                // The bar is drawn only for progress above zero. A track and an accent fill are
                // stacked inside a box inset 10dp from the card edges.
                if (c.progress > 0f) {
                    Box(Modifier.align(Alignment.BottomStart).fillMaxSize().padding(10.dp), contentAlignment = Alignment.BottomStart) {
                        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x55FFFFFF)))
                        // fillMaxWidth takes progress as a fraction of the track, so 0.25 fills a
                        // quarter of it.
                        Box(Modifier.fillMaxWidth(c.progress).height(4.dp).clip(RoundedCornerShape(2.dp)).background(C.accent))
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(c.name, color = C.ink, style = MaterialTheme.typography.titleSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The subtitle is cut to a single line without an ellipsis.
        Text(c.subtitle, color = C.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}
