/*
 * Shows a horizontal row of episode cards for the season currently held in the season state of the
 * current title. The episode list is filtered on every recomposition, and a RowMemory tied to the
 * title id and season feeds restoreFocus. Each card is built by EpisodeItem, which shares that
 * memory, the episode focus requester and the episode and auto-play states.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/**
 * Pinned horizontal row with the episodes of the selected season. The row's
 * focus memory is reset whenever the title or the season changes.
 */
internal class SeasonEpisodesItem(
    private val meta: MutableState<Meta>,
    private val season: MutableState<Int>,
    private val episodeFocus: FocusRequester,
    private val autoFromEpisode: MutableState<Boolean>,
    private val episode: MutableState<Episode?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // When no episode matches the season, the list is empty and the row gets zero items.
        val eps = meta.value.episodes.filter { it.season == season.value }
        // A fresh RowMemory is created when either key changes, so a switch from season 1 to
        // season 2 drops the remembered position.
        val rowMemory = remember(meta.value.id, season.value) { RowMemory() }

        HorizontalPin(pin = 0.04f) {
            LazyRow(
                modifier = Modifier.restoreFocus(rowMemory),
                contentPadding = PaddingValues(horizontal = 40.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Keys and content types are looked up by index in the filtered list, so index i
                // always refers to eps[i].
                items(
                    eps.size,
                    key = EpisodeKeyAt(EpisodeIdKey, eps),
                    contentType = EpisodeContentTypeAt(eps),
                ) { i ->
                    EpisodeItem(
                        eps,
                        rowMemory,
                        episodeFocus,
                        autoFromEpisode,
                        episode,
                    )(this, i)
                }
            }
        }
    }
}
