package xyz.calrorix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// ────────────────────────────── Chip ──────────────────────────────
// Chip black palette, with a thin edge to set it off from a dark background.
private val chipBlack = Color(0xFF0B0B0B)
/**
 * Also used as the fill of the vertical divider in the "uhdhdr" badge.
 */
private val chipEdge = Color(0xFF8A8078)

// Small badge for a format, styled by its kind.
@Composable
private fun FormatLogo(f: Fmt) {
    // The same shape is used by clip and by every border, so the outline follows the clipped
    // corners exactly.
    val tileShape = RoundedCornerShape(4.dp)
    // Any kind not matched below falls through to the plain label chip. The "uhd" and "cam"
    // branches draw fixed text and never show f.label.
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
                    // Line height equals font size here so the two stacked lines sit tight inside
                    // a badge with only 1dp of vertical padding.
                    Text(
                            "4K",
                            color = Color.White,
                            fontSize = 11.sp,
                            lineHeight = 11.sp,
                            fontWeight = FontWeight.Black
                    )
                    // At 5sp this caption is much smaller than the 11sp "4K" above it; the letter
                    // spacing keeps it readable.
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
                    // Same "4K" style as the "uhd" badge, but laid out in a row instead of a
                    // column.
                    Text(
                            "4K",
                            color = Color.White,
                            fontSize = 11.sp,
                            lineHeight = 11.sp,
                            fontWeight = FontWeight.Black
                    )
                    // Padding comes before width, so the rule is 1dp wide with 4dp of empty space
                    // on each side (9dp in all). The background comes after width, so it fills
                    // only the 1dp line. Its 10dp height matches the 10sp label beside it.
                    Box(Modifier.padding(horizontal = 4.dp).width(1.dp).height(10.dp).background(chipEdge))
                    // Uses the same amber as the "hdr" badge so HDR labels look alike across both
                    // kinds.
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
                    // Only the "dts" badge uses italic text and blue.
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
                    // Keeps 4dp between the glyph and the label.
                    Spacer(Modifier.width(4.dp))
                    // Smaller than the other labels (8sp), with wider letter spacing to make up
                    // for the size.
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
                    // Same amber and size as the HDR part of the "uhdhdr" badge.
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
                                .background(Color(0xFF3A322E))
                                .padding(horizontal = 5.dp, vertical = 3.dp),
                        color = Color(0xFFF6F1EA),
                        fontSize = 9.sp,
                        lineHeight = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.4.sp
                )
    }
}
