/*
 * Renders one episode card in a lazy row and selects that episode when the card is clicked. Each
 * card registers in the row's RowMemory under its episode id, and only the card at index 0 also
 * holds the row's focus requester. A click writes two shared states in order: the auto flag is set
 * to true, then the episode becomes the selected one.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class EpisodeItem(
    private val items: List<Episode>,
    private val episodeMemory: RowMemory,
    private val episodeFocus: FocusRequester,
    private val autoFromEpisodeState: MutableState<Boolean>,
    private val episodeState: MutableState<Episode?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val episode = items[index]
        val remembered = Modifier.remembered(episodeMemory, episode.id)
        // Selection compares ids, so a different Episode object with the same id still shows as
        // selected.
        val selected = episodeState.value?.id == episode.id
        // The first card carries the row's focus requester.
        val itemModifier = if (index == 0) remembered.focusRequester(
            episodeFocus
        ) else remembered
        EpisodeCard(
            episode,
            selected,
            itemModifier,
            { selectEpisode(episode) }
        )
    }

    private fun selectEpisode(
        episode: Episode,
    ) {
        autoFromEpisodeState.value = true
        episodeState.value = episode
    }
}
