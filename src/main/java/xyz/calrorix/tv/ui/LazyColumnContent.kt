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
private class LazyColumnContent(
    private val metaDelegate: MutableState<Meta>,
    private val wantPlayDelegate: MutableState<Boolean>,
    private val playFocus: FocusRequester,
    private val streamsDelegate: MutableState<List<Stream>>,
    private val seasonDelegate: MutableState<Int>,
    private val episodeFocus: FocusRequester,
    private val autoFromEpisodeDelegate: MutableState<Boolean>,
    private val episodeDelegate: MutableState<Episode?>,
    private val checkingDelegate: MutableState<Boolean>,
    private val streamErrorDelegate: MutableState<String?>,
    private val model: AppModel,
    private val stMem: RowMemory,
    private val streamFocus: FocusRequester,
    private val streamKey: String,
) : Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {
    override fun invoke(LazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        LazyColumn.item(key = "head") {
            HeadItemContent(
                metaDelegate = metaDelegate,
                wantPlayDelegate = wantPlayDelegate,
                playFocus = playFocus,
                streamsDelegate = streamsDelegate,
            )
        }
        // A series with no episodes gets neither the seasons nor the episodes row.
        if (titleScreenMeta(metaDelegate).isSeries && titleScreenMeta(metaDelegate).episodes.isNotEmpty()) {
            val episodes = titleScreenMeta(metaDelegate).episodes
            // Seasons are deduplicated and sorted ascending, e.g. episodes in seasons 2, 1, 2 give
            // [1, 2].
            val seasons = episodes
                .map { it.season }
                .distinct()
                .sorted()
            LazyColumn.item(key = "seasons") {
                SeasonsItemContent(
                    metaDelegate = metaDelegate,
                    seasons = seasons,
                    seasonDelegate = seasonDelegate,
                )
            }
            // The key carries the season, so switching season makes this a new item and any state
            // remembered inside the episodes row starts fresh.
            LazyColumn.item(key = "episodes-${titleScreenSeason(seasonDelegate)}") {
                EpisodesItemContent(
                    metaDelegate = metaDelegate,
                    seasonDelegate = seasonDelegate,
                    episodeFocus = episodeFocus,
                    autoFromEpisodeDelegate = autoFromEpisodeDelegate,
                    episodeDelegate = episodeDelegate,
                )
            }
        }
        // Movies always get the streams row; a series gets it only once an episode is selected.
        if (!titleScreenMeta(metaDelegate).isSeries || titleScreenEpisode(episodeDelegate) != null) {
            LazyColumn.item(key = "streams") {
                StreamsItemContent(
                    metaDelegate = metaDelegate,
                    episodeDelegate = episodeDelegate,
                    streamsDelegate = streamsDelegate,
                    checkingDelegate = checkingDelegate,
                    streamErrorDelegate = streamErrorDelegate,
                    model = model,
                    stMem = stMem,
                    streamFocus = streamFocus,
                    streamKey = streamKey,
                )
            }
        }
        if (titleScreenMeta(metaDelegate).similar.isNotEmpty()) {
            LazyColumn.item(key = "similar") {
                Column {
                    SectionTitle("More like this", Modifier.padding(start = 40.dp))
                    // Keyed on the title id, so focus memory for this row resets when another
                    // title is shown.
                    val simMem = remember(titleScreenMeta(metaDelegate).id) { RowMemory() }
                    HorizontalPin(ph = 0.04f) {
                        LazyRow(
                            Modifier.restoreFocus(simMem),
                            contentPadding = PaddingValues(horizontal = 40.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // Item keys must be unique within the row, so similar entries need
                            // distinct ids.
                            items(titleScreenMeta(metaDelegate).similar, key = { it.id }) { c ->
                                Card(c, widthFrac = 0.165f, memory = simMem, model = model)
                            }
                        }
                    }
                }
            }
        }
        // Trailing item at the end of the list.
        LazyColumn.item { }
    }
}
