package xyz.calrorix.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

/** Similar section items: one PosterCard per similar title, keyed by its id. */
internal fun LazyListScope.SimilarItems(
    metaState: MutableState<Meta>,
    similarMemory: RowMemory,
    model: AppModel,
) {
    val meta by metaState
    // Ids must be unique within `meta.similar`, because LazyList rejects duplicate keys.
    items(meta.similar, key = { it.id }) { r ->
        PosterCard(r, onClick = { model.go(Screen.Title(r)) }, modifier = Modifier.remembered(similarMemory, r.id))
    }
}
