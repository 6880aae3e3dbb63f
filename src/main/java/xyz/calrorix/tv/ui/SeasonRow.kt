/*
 * Draws a horizontal row of season chips for the current title and highlights the chip equal to
 * the shared selected season. Each chip registers in a RowMemory under its season number, and the
 * row restores focus from that memory. The memory is rebuilt when the title id changes, so a new
 * title starts fresh. Clicking a chip passes its season number and the shared season state to
 * SelectSeasonAction.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

internal class SeasonRow(
    private val metaState: MutableState<Meta>,
    private val seasons: List<Int>,
    private val seasonState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Scroll and focus memory is reset whenever another title is shown.
        val row = remember(metaState.value.id) { RowMemory() }
        // The row and its chips use the same RowMemory. Season numbers are the item keys, so the
        // list must not repeat a number, because Compose lazy lists reject duplicate keys; every
        // chip has a null content type.
        LazyRow(
            modifier = Modifier.restoreFocus(row),
            contentPadding = PaddingValues(horizontal = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            content = {
                items(
                    items = seasons,
                    key = { it },
                    contentType =
                        { null }
                ) { season ->
                    val selected = season == seasonState.value
                    // The first two colors, for the unfocused container and content, change with
                    // selection, while the two colors used on focus do not. A selected chip also
                    // gets a 1 dp accent outline, and RoundedCornerShape(50) means fifty percent
                    // corners, giving pill-shaped ends.
                    Surface(
                        onClick = SelectSeasonAction(season, seasonState),
                        modifier = Modifier.remembered(row, season),
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
                        colors = ClickableSurfaceDefaults.colors(
                            if (selected) C.paper3 else C.paper2,
                            if (selected) C.ink else C.muted,
                            C.ink,
                            C.paper,
                        ),
                        border = ClickableSurfaceDefaults.border(
                            if (selected) Border(
                                BorderStroke(
                                    1.dp,
                                    C.accent
                                ), shape = RoundedCornerShape(50)
                            ) else Border.None
                        ),
                    ) {
                        // Season 0 is labelled Specials, and any other number, such as 3, reads
                        // Season 3.
                        Text(
                            text = if (season == 0) "Specials" else "Season $season",
                            modifier = Modifier.padding(
                                horizontal = 16.dp,
                                vertical = 8.dp
                            ),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            },
        )
    }
}
