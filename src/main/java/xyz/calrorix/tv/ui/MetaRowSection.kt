/*
 * Shows a horizontal, left-to-right poster row over metas with 14 dp between cards and 40 dp of
 * padding after the last one.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class MetaRowSection(
    private val metas: List<Meta>,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke() {
        // The items come from MetaRowContent, which is built anew on each recomposition.
        LazyRow(
            contentPadding = PaddingValues(end = 40.dp),
            reverseLayout = false,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            content = MetaRowContent(metas, model),
        )
    }
}
