package xyz.calrorix.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/** Pill button with a thick border when focused. */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    primary: Boolean = false,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
) {
    // Only the focused border is set, so unfocused buttons keep the default border.
    // RoundedCornerShape(50) means 50 percent corners, which makes the pill ends.
    Button(
        onClick = onClick,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
        scale = ButtonDefaults.scale(focusedScale = 1.07f),
        border = ButtonDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(3.dp, C.Ink),
                shape = RoundedCornerShape(50),
            )
        ),
        colors = ButtonDefaults.colors(
            containerColor = if (primary) C.Accent else C.Paper3,
            contentColor = if (primary) C.AccentInk else C.Ink,
            focusedContainerColor = Color(if (primary) 0xFFFF7A45 else 0xFF433A35),
            focusedContentColor = if (primary) C.AccentInk else C.Ink,
        ),
    ) {
        // The icon has a null content description, so only the text labels the button; the 6dp gap
        // exists only when an icon is present.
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
    // Takes the first character after trimming, so "  ada" shows "A"; an empty or all-blank name
    // shows "?" so the circle never renders empty.
    val letter = name.trim().take(1).uppercase().ifEmpty { "?" }
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(C.Accent),
        contentAlignment = Alignment.Center,
    ) {
        Text(letter, color = C.AccentInk, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * The bottom padding is chained after the caller's modifier, so it sits inside any padding the
 * caller adds.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        color = C.Ink,
        modifier = modifier.padding(bottom = 10.dp),
    )
}
