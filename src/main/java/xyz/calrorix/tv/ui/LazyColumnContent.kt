/*
 * Fills a lazy list for a title's detail screen: a header, then a season row and the season's
 * episodes when the title is a series with episodes, then the streams section, a row of similar
 * titles when there are any, and a trailing end item. All sections share the same mutable state
 * holders and focus requesters, so a change made in one section, such as picking a season or an
 * episode, changes which items the next pass adds and what they show.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/**
 * Being a function from LazyListScope to Unit, an instance can be passed wherever a lazy list
 * content lambda is expected.
 */
internal class LazyColumnContent(
    private val metaState: MutableState<Meta>,
    private val wantPlayState: MutableState<Boolean>,
    private val playFocus: FocusRequester,
    private val streamsState: MutableState<List<Stream>?>,
    private val seasonState: MutableState<Int>,
    private val episodeFocus: FocusRequester,
    private val autoFromEpisodeState: MutableState<Boolean>,
    private val episodeState: MutableState<Episode?>,
    private val checkingState: MutableState<Boolean>,
    private val streamErrorState: MutableState<String>,
    private val model: AppModel,
    private val stMem: RowMemory,
    private val streamFocus: FocusRequester,
    private val streamKey: String,
) : (LazyListScope) -> Unit {
    /**
     * Reads the state values while it runs, so the set of items follows the current meta, season
     * and episode each time it is invoked.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(key = "head") {
            TitleDetails(
                meta = metaState.value,
                wantPlay = wantPlayState,
                streams = streamsState.value,
                playFocus = playFocus,
            )
        }
        if (metaState.value.isSeries && metaState.value.episodes.isNotEmpty()) {
            val episodes = metaState.value.episodes
            // Season numbers come only from the episodes, with duplicates removed and then sorted;
            // for example, episodes in seasons 2, 1, 2 give [1, 2].
            val seasons = episodes
                .map { it.season }
                .distinct()
                .sorted()
            lazyColumn.item(key = "seasons") {
                // The row object is built and then applied to the item scope through this.
                SeasonRow(
                    metaState = metaState,
                    seasons = seasons,
                    seasonState = seasonState,
                )(this)
            }
            // The season number is part of the key, so switching from season 1 to 3 turns
            // "episodes-1" into "episodes-3". The list then treats it as a new item and drops
            // state remembered by the old one.
            lazyColumn.item(key = "episodes-${seasonState.value}") {
                SeasonEpisodesItem(
                    meta = metaState,
                    season = seasonState,
                    episodeFocus = episodeFocus,
                    autoFromEpisode = autoFromEpisodeState,
                    episode = episodeState,
                )(this)
            }
        }
        // Streams appear for a non-series at once, but for a series only after an episode is
        // chosen.
        if (!metaState.value.isSeries || episodeState.value != null) {
            lazyColumn.item(key = "streams") {
                StreamsItem(
                    metaState = metaState,
                    episodeState = episodeState,
                    streamsState = streamsState,
                    checkingState = checkingState,
                    streamErrorState = streamErrorState,
                    model = model,
                    streamMemory = stMem,
                    streamFocus = streamFocus,
                    streamKey = streamKey,
                )
            }
        }
        if (metaState.value.similar.isNotEmpty()) {
            lazyColumn.item(key = "similar") {
                Column {
                    SectionTitle("More like this", Modifier.padding(start = 40.dp))
                    // Keyed on the title id, so opening another title starts the similar row with
                    // a fresh RowMemory.
                    val simMem = remember(metaState.value.id) { RowMemory() }
                    HorizontalPin(pin = 0.04f) {
                        LazyRow(
                            Modifier.restoreFocus(simMem),
                            contentPadding = PaddingValues(horizontal = 40.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            SimilarItems(metaState, simMem, model)
                        }
                    }
                }
            }
        }
        // Trailing item at the end of the list.
        lazyColumn.item(content = ComposableSingletonsTitleScreen.endSpacer)
    }
}
