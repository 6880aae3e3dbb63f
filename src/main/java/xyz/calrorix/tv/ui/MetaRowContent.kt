/*
 * Adds one lazy-row item per Meta, keyed by its id and with a null content type.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.lazy.LazyListScope

internal class MetaRowContent(
    private val metas: List<Meta>,
    private val model: AppModel,
) : (LazyListScope) -> Unit {
    /**
     * A single instance is built per content object and shared by every item.
     */
    private val itemContent = MetaItemContent(metas, model)

    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.items(
            count = metas.size,
            key = ItemKeyAt(MetaId, metas),
            contentType = ItemContentTypeAt(NullContentType, metas),
        ) { itemContent(this, it) }
    }
}
