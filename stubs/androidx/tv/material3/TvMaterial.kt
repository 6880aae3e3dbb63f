// Stand-in for androidx.tv:tv-material, which no registry here serves: only the members that
// Calrorix TV calls, built on Compose foundation and material3. Focused and pressed colours,
// the focused border and the focused scale really apply.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class ExperimentalTvMaterial3Api

/** The content colour that Surface, Card and Button hand to their content (material3's own). */
val LocalContentColor: ProvidableCompositionLocal<Color> = androidx.compose.material3.LocalContentColor

object MaterialTheme {
    /**
     * Here this is material3's Typography; tv-material3's MaterialTheme has a Typography type of
     * its own.
     */
    val typography: Typography
        @Composable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = androidx.compose.material3.LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text, modifier, color, fontSize, fontStyle, fontWeight, fontFamily, letterSpacing,
    lineHeight = lineHeight, overflow = overflow, softWrap = softWrap, maxLines = maxLines, style = style,
)

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier) =
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier)

/**
 * This stub never reads inset, and its Surface draws the border at the edge; tv-material3 draws
 * the border inset by this amount.
 */
class Border(val border: BorderStroke, val inset: androidx.compose.ui.unit.Dp = 0.dp, val shape: Shape = RectangleShape) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

class ClickableSurfaceShape(val shape: Shape, val focusedShape: Shape, val pressedShape: Shape)
class ClickableSurfaceColors(
    val containerColor: Color, val contentColor: Color,
    val focusedContainerColor: Color, val focusedContentColor: Color,
    val pressedContainerColor: Color, val pressedContentColor: Color,
)
class ClickableSurfaceScale(val scale: Float, val focusedScale: Float, val pressedScale: Float)
class ClickableSurfaceBorder(val border: Border, val focusedBorder: Border, val pressedBorder: Border)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp), focusedShape: Shape = shape, pressedShape: Shape = shape) =
        ClickableSurfaceShape(shape, focusedShape, pressedShape)

    /**
     * These defaults are fixed colours; in tv-material3 they come from the theme's colour scheme.
     */
    fun colors(
        containerColor: Color = Color(0xFF2A2421),
        contentColor: Color = Color(0xFFEDE6E1),
        focusedContainerColor: Color = Color(0xFFEDE6E1),
        focusedContentColor: Color = Color(0xFF141110),
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        ClickableSurfaceScale(scale, focusedScale, pressedScale)

    fun border(border: Border = Border.None, focusedBorder: Border = border, pressedBorder: Border = focusedBorder) =
        ClickableSurfaceBorder(border, focusedBorder, pressedBorder)
}

/** Card takes the same settings as a clickable Surface. */
object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceDefaults.shape(shape)
    fun colors(containerColor: Color = Color(0xFF2A2421), contentColor: Color = Color(0xFFEDE6E1)) =
        ClickableSurfaceDefaults.colors(containerColor, contentColor, containerColor, contentColor)
    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = ClickableSurfaceDefaults.scale(scale, focusedScale)
    fun border(border: Border = Border.None, focusedBorder: Border = border) = ClickableSurfaceDefaults.border(border, focusedBorder)
}

object ButtonDefaults {
    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = ClickableSurfaceDefaults.scale(scale, focusedScale)
    fun border(border: Border = Border.None, focusedBorder: Border = border) = ClickableSurfaceDefaults.border(border, focusedBorder)
    fun colors(
        containerColor: Color = Color(0xFF2A2421),
        contentColor: Color = Color(0xFFEDE6E1),
        focusedContainerColor: Color = Color(0xFFEDE6E1),
        focusedContentColor: Color = Color(0xFF141110),
    ) = ClickableSurfaceDefaults.colors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

/** A focusable, clickable surface whose colours, scale and border follow its focus and press. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val pressed by interaction.collectIsPressedAsState()
    // This stub has no disabled scale, colour or border, and enabled only stops clicks;
    // tv-material3 has disabled states of its own.
    val s = when { pressed -> scale.pressedScale; focused -> scale.focusedScale; else -> scale.scale }
    val sh = when { pressed -> shape.pressedShape; focused -> shape.focusedShape; else -> shape.shape }
    val b = when { pressed -> border.pressedBorder; focused -> border.focusedBorder; else -> border.border }
    val container = when { pressed -> colors.pressedContainerColor; focused -> colors.focusedContainerColor; else -> colors.containerColor }
    val ink = when { pressed -> colors.pressedContentColor; focused -> colors.focusedContentColor; else -> colors.contentColor }
    Box(
        modifier
            .graphicsLayer { scaleX = s; scaleY = s }
            .then(if (b !== Border.None) Modifier.border(b.border, b.shape) else Modifier)
            .clip(sh)
            .background(container, sh)
            .combinedClickable(interaction, null, enabled, onLongClick = onLongClick, onClick = onClick),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides ink) { content() }
    }
}

@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    shape: ClickableSurfaceShape = CardDefaults.shape(),
    colors: ClickableSurfaceColors = CardDefaults.colors(),
    scale: ClickableSurfaceScale = CardDefaults.scale(),
    border: ClickableSurfaceBorder = CardDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) = Surface(onClick, modifier, onLongClick, true, shape, colors, scale, border, content)

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ClickableSurfaceScale = ButtonDefaults.scale(),
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
    colors: ClickableSurfaceColors = ButtonDefaults.colors(),
    border: ClickableSurfaceBorder = ButtonDefaults.border(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    content: @Composable RowScope.() -> Unit,
) = Surface(onClick, modifier, null, enabled, shape, colors, scale, border) {
    Row(Modifier.padding(contentPadding), verticalAlignment = Alignment.CenterVertically, content = content)
}
