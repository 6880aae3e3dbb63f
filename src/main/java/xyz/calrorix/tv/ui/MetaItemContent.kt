/*
 * Draws the row item at the given index as a PosterCard for metas[index], with an OpenTitleAction
 * bound to that Meta.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MetaItemContent(
    private val metas: List<Meta>,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index is valid because MetaRowContent declares count = metas.size.
        val meta = metas[index]
        PosterCard(meta, OpenTitleAction(model, meta))
    }
}
