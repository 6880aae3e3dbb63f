package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/**
 * Builds the rows of the title screen's lazy column from the shared state holders it is given.
 */
internal class LazyColumnContent(
    private val metaDelegate: MutableState<Meta>,
    private val wantPlayDelegate: MutableState<Boolean>,
    private val playFocus: FocusRequester,
    private val streamsDelegate: MutableState<List<Stream>?>,
    private val seasonDelegate: MutableState<Int>,
    private val episodeFocus: FocusRequester,
    private val autoFromEpisodeDelegate: MutableState<Boolean>,
    private val episodeDelegate: MutableState<Episode?>,
    private val checkingDelegate: MutableState<Boolean>,
    private val streamErrorDelegate: MutableState<String>,
    private val model: AppModel,
    private val stMem: RowMemory,
    private val streamFocus: FocusRequester,
    private val streamKey: String,
) : Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {
    override fun invoke(LazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        LazyColumn.item(key = "head") {
            TitleDetails(
                meta = metaDelegate.value,
                wantPlay = wantPlayDelegate,
                streams = streamsDelegate.value,
                playFocus = playFocus,
            )
        }
        // A series with no episodes gets neither the seasons nor the episodes row.
        if (metaDelegate.value.isSeries && metaDelegate.value.episodes.isNotEmpty()) {
            val episodes = metaDelegate.value.episodes
            // Seasons are deduplicated and sorted ascending, e.g. episodes in seasons 2, 1, 2 give
            // [1, 2].
            val seasons = episodes
                .map { it.season }
                .distinct()
                .sorted()
            LazyColumn.item(key = "seasons") {
                SeasonRow(
                    metaState = metaDelegate,
                    seasons = seasons,
                    seasonState = seasonDelegate,
                )(this)
            }
            // The key carries the season, so switching season makes this a new item and any state
            // remembered inside the episodes row starts fresh.
            LazyColumn.item(key = "episodes-${seasonDelegate.value}") {
                SeasonEpisodesItem(
                    meta = metaDelegate,
                    season = seasonDelegate,
                    episodeFocus = episodeFocus,
                    autoFromEpisode = autoFromEpisodeDelegate,
                    episode = episodeDelegate,
                )(this)
            }
        }
        // Movies always get the streams row; a series gets it only once an episode is selected.
        if (!metaDelegate.value.isSeries || episodeDelegate.value != null) {
            LazyColumn.item(key = "streams") {
                StreamsItem(
                    metaState = metaDelegate,
                    episodeState = episodeDelegate,
                    streamsState = streamsDelegate,
                    checkingState = checkingDelegate,
                    streamErrorState = streamErrorDelegate,
                    model = model,
                    streamMemory = stMem,
                    streamFocus = streamFocus,
                    streamKey = streamKey,
                )
            }
        }
        if (metaDelegate.value.similar.isNotEmpty()) {
            LazyColumn.item(key = "similar") {
                Column {
                    SectionTitle("More like this", Modifier.padding(start = 40.dp))
                    // Keyed on the title id, so focus memory for this row resets when another
                    // title is shown.
                    val simMem = remember(metaDelegate.value.id) { RowMemory() }
                    HorizontalPin(pin = 0.04f) {
                        LazyRow(
                            Modifier.restoreFocus(simMem),
                            contentPadding = PaddingValues(horizontal = 40.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // Item keys must be unique within the row, so similar entries need
                            // distinct ids.
                            SimilarItems(metaDelegate, simMem, model)
                        }
                    }
                }
            }
        }
        // Trailing item at the end of the list.
        LazyColumn.item(content = ComposableSingletonsTitleScreen.lambda1)
    }
}
