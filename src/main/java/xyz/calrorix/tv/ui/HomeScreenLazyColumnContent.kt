/*
 * Builds the Home screen's vertical list in a fixed order: an empty-state prompt, a Continue
 * section, one titled row per catalog, then a Customize button. The class is a function over
 * LazyListScope, so it can be passed wherever list content is expected. It holds the shared focus
 * state (inRows, firstFocus, requesters, focused, last) and hands it unchanged to ContinueSection
 * and RowContent. Each row's RowContent shows placeholder boxes while its items list is empty and
 * posters once the list has entries.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.tv.material3.Text
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope

/**
 * All constructor values are read-only here; the mutable ones are shared with the row and poster
 * content, which may change them.
 */
class HomeScreenLazyColumnContent(
    private val model: AppModel,
    private val rows: List<RowData>,
    private val inRows: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val firstFocus: FocusRequester,
    private val requesters: HashMap<String, FocusRequester>,
    private val focused: MutableState<Meta?>,
    private val last: Array<String?>
) : (LazyListScope) -> Unit {
    override fun invoke(lc: LazyListScope) {
        // While rowsLoading is true nothing is shown for an empty list. Once loading ends with no
        // rows, this prompt appears and the Customize item below is skipped.
        if (!model.rowsLoading && rows.isEmpty()) {
            lc.item(key = "empty") {
                EmptyRowsContent(model)
            }
        }
        // Whether this section appears also decides whether the first catalog row counts as the
        // top row in RowContent.
        val cont = model.continueItems
        if (cont.isNotEmpty()) {
            lc.item(key = "continue") {
                with(ContinueSection(inRows, scope, firstFocus, cont, model)) { Content() }
            }
        }
        // Row keys must be unique and must not equal "empty", "continue" or "customize", because
        // LazyList rejects a key that is used twice.
        lc.items(rows, key = { it.row.key }) { rd ->
            val items = rd.items.value
            // Rows that failed to load are left out entirely
            if (!rd.failed.value) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(
                        Modifier.padding(start = 28.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // An empty logo string means no image, so the title starts right at the
                        // row padding.
                        val lg = rd.logo.value
                        if (lg.isNotEmpty()) {
                            Img(
                                lg,
                                Modifier.padding(end = 10.dp, bottom = 10.dp).size(26.dp)
                                    .clip(RoundedCornerShape(6.dp)),
                                ContentScale.Fit
                            )
                        }
                        SectionTitle(rd.row.title)
                    }
                    // Keyed on the row key, so a row whose key changes gets a new RowMemory
                    // instead of keeping the old one.
                    val memory = remember(rd.row.key) { RowMemory() }
                    HorizontalPin {
                        RowContent(
                            memory,
                            rows,
                            rd,
                            model,
                            inRows,
                            scope,
                            firstFocus,
                            items,
                            requesters,
                            focused,
                            last
                        )
                    }
                }
            }
        }
        // This is the inverse of the empty check above, so at most one of the two buttons is ever
        // shown.
        if (rows.isNotEmpty()) {
            lc.item(key = "customize") {
                CustomizeContent(model)
            }
        }
    }

}

/** Shown when the engine has no catalogs: Home fills from the addons. */
@Composable
private fun EmptyRowsContent(model: AppModel) {
    Column(Modifier.padding(start = 28.dp, top = 12.dp)) {
        Text("Nothing to show yet. Add a catalog addon to fill Home.", color = C.muted)
        Spacer(Modifier.height(12.dp))
        // Uses the same action as Customize Home, so both buttons lead to the same place.
        PillButton("Add addons", OpenAddonsAction(model), primary = true)
    }
}

/**
 * One catalog row: posters once its titles are in, placeholder boxes while they load. ↑ from the
 * top row (with no Continue row above it) goes back to the hero.
 */
@Composable
private fun RowContent(
    memory: RowMemory,
    rows: List<RowData>,
    rd: RowData,
    model: AppModel,
    inRows: MutableState<Boolean>,
    scope: CoroutineScope,
    firstFocus: FocusRequester,
    items: List<Meta>,
    requesters: HashMap<String, FocusRequester>,
    focused: MutableState<Meta?>,
    last: Array<String?>,
) {
    // This uses identity, not equality. With rows [A, B] and no continue items, only A is top;
    // with any continue item, no row is.
    val top = rows.firstOrNull() === rd && model.continueItems.isEmpty()
    // An empty list becomes the indices 0 to 5, giving six placeholder cells. The type is Any? so
    // it can hold either those ints or Meta values.
    val cells: List<Any?> = items.ifEmpty { List(6) { it } }
    LazyRow(
        modifier = Modifier.restoreFocus(memory)
            .then(if (top) Modifier.onPreviewKeyEvent(DirectionUpKeyHandler(inRows, scope, firstFocus)) else Modifier),
        contentPadding = PaddingValues(start = 28.dp, end = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (items.isEmpty()) {
            val box = PosterItemBox(cells)
            // Placeholders are keyed by index, while posters are keyed by MetaId. When titles
            // arrive, the keys change and the cells are rebuilt.
            items(cells.size, key = IndexKey) { box(this, it) }
        } else {
            val poster = PosterItemContent(cells, rd, requesters, model, inRows, focused, last, memory)
            // Two identical entries in items would give duplicate keys.
            items(cells.size, key = { MetaId(items[it]) }) { poster(this, it) }
        }
    }
}

/** After the rows: the catalogs on Home come from the addons. */
@Composable
private fun CustomizeContent(model: AppModel) {
    Box(Modifier.padding(start = 28.dp, top = 8.dp)) {
        PillButton("Customize Home", OpenAddonsAction(model))
    }
}
