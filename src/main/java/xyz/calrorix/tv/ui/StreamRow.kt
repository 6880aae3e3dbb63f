/*
 * Shows a row of stream cards. Each card carries the model's fit warning and any probe result for
 * its URL, and a click passes the model, streamKey, meta and episode states to play. The row and
 * each card are tied to the same RowMemory, the card under its URL.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

/**
 * Horizontal row showing at most 40 streams; the first card is attached to
 * [streamFocus] and clicking a card plays that stream.
 */
internal class StreamRow(
    private val stMem: RowMemory,
    private val streams: List<Stream>,
    private val streamFocus: FocusRequester,
    private val model: AppModel,
    private val streamKey: String?,
    private val meta: MutableState<Meta>,
    private val episode: MutableState<Episode?>,
) {
    @Composable
    operator fun invoke() {
        LazyRow(
            modifier = Modifier.restoreFocus(stMem),
            contentPadding = PaddingValues(horizontal = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With 55 streams only indexes 0 to 39 are shown, and a shorter list is kept whole.
            val capped = streams.take(40)
            // StreamKeyFn joins index and URL hash, for example "3|" plus the hash, so the same
            // URL at two positions still gets two keys. The content type is null for every card.
            items(
                count = capped.size,
                key = { StreamKeyFn(it, capped[it]) },
                contentType = { capped[it]; null },
            ) { i ->
                val s = capped[i]
                // Registers this card in stMem under its URL, alongside restoreFocus on the row.
                val modifier = Modifier.remembered(stMem, s.url)
                // Only the first card carries streamFocus, so an empty stream list leaves that
                // requester with no card attached.
                StreamCard(
                    stream = s,
                    modifier = if (i == 0) modifier.focusRequester(streamFocus) else modifier,
                    warn = model.fits(s).reason,
                    probe = model.probes[s.url],
                    onClick = { play(model, streamKey, meta, episode, s) },
                )
            }
        }
    }
}
