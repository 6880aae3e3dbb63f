/*
 * Renders the "Continue watching" rail, a header plus a horizontally scrolling row of cards, as
 * the contents of one lazy list item. Each card gets three callbacks: one sets the shared inRows
 * flag to true, one opens a RemoveContinue dialog on the model for that item, and one resumes that
 * item through the model.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope

/**
 * The "Continue watching" horizontal rail. Owns its own section header.
 */
class ContinueSection(
    private val inRows: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val firstFocus: FocusRequester,
    private val cw: List<CwItem>,
    private val model: AppModel,
) {
    /**
     * This is an extension on LazyItemScope, so it can only be called from inside an item block of
     * an enclosing lazy list.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column {
            Row(
                Modifier.padding(start = 28.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                SectionTitle("Continue watching")
                Text(
                    "  ·  Hold OK to remove",
                    style = MaterialTheme.typography.labelMedium, color = C.muted,
                    modifier = Modifier.padding(bottom = 11.dp)
                )
            }
            HorizontalPin(0f, 0) {
                // onPreviewKeyEvent runs the handler before the focused card sees a key, so the
                // handler can act on keys the card would otherwise consume.
                LazyRow(
                    modifier = Modifier.onPreviewKeyEvent(DirectionUpKeyHandler(inRows, scope, firstFocus)),
                    contentPadding = PaddingValues(start = 28.dp, end = 40.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Keying by cw[it].key lets the row keep each card's identity when cw changes.
                    // LazyRow throws if two items share a key.
                    items(cw.size, key = { cw[it].key }) { i ->
                        val w = cw[i]; ContinueCard(
                        w, { inRows.value = true }, { model.dialog = Dlg.RemoveContinue(w) }) {
                        model.resume(
                            w
                        )
                    }
                    }
                }
            }
        }
    }
}
