/*
 * Lazy-list item body that renders the Meta at index i as a PosterCard. It gives the card a focus
 * requester that is reused across recompositions, and wires its click to OpenTitleAction and its
 * focus to FocusPosterAction.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class PosterItemContent(
    private val items: List<Any?>,
    private val rd: RowData,
    private val requesters: HashMap<String, FocusRequester>,
    private val model: AppModel,
    private val inRows: MutableState<Boolean>,
    private val focused: MutableState<Meta?>,
    private val last: Array<String?>,
    private val mem: RowMemory,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val meta = items[i] as Meta
        val k = rd.row.key + "|" + meta.id
        // Requesters are keyed by row key and id joined with "|", so row "a" and id "b" give
        // "a|b", and the same title in two rows gets separate requesters. getOrPut reuses any
        // existing entry.
        val req = remember(k) { requesters.getOrPut(k) { FocusRequester() } }
        // mem.requesters is keyed by id alone and is reassigned on each composition of this item.
        mem.requesters[meta.id] = req
        PosterCard(
            meta = meta,
            onClick = OpenTitleAction(model, meta),
            onFocus = FocusPosterAction(inRows, focused, meta, last, rd, model, mem),
            modifier = Modifier.focusRequester(req),
        )
    }
}
