package xyz.calrorix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * A title: its details, the seasons and episodes of a series, the streams of the movie or the
 * chosen episode (probed and ranked), and similar titles. With [autoPlay] the best stream plays
 * as soon as the streams are in.
 */
@Composable
fun TitleScreen(model: AppModel, meta: Meta, autoPlay: Boolean) {
    val metaState = remember(meta) { mutableStateOf(meta) }
    val wantPlay = remember(meta) { mutableStateOf(autoPlay) }
    val streams = remember(meta) { mutableStateOf<List<Stream>?>(null) }
    val season = remember(meta) { mutableStateOf(1) }
    val episode = remember(meta) { mutableStateOf<Episode?>(null) }
    val autoFromEpisode = remember(meta) { mutableStateOf(false) }
    val checking = remember(meta) { mutableStateOf(false) }
    val streamError = remember(meta) { mutableStateOf("") }
    val playFocus = remember { FocusRequester() }
    val episodeFocus = remember { FocusRequester() }
    val streamFocus = remember { FocusRequester() }
    val stMem = remember(meta) { RowMemory() }
    val streamKey = meta.id

    // The full meta: details, episodes and similar titles. A series opens on its first season.
    LaunchedEffect(meta) {
        val full = model.meta(meta)
        metaState.value = full
        full.episodes.map { it.season }.filter { it > 0 }.minOrNull()?.let { season.value = it }
        // Play on a series starts its first episode.
        if (autoPlay && full.isSeries) episode.value = full.episodes.firstOrNull { it.season == season.value }
        try { (if (full.isSeries) episodeFocus else playFocus).requestFocus() } catch (_: Exception) {}
    }

    // The streams of the movie or the chosen episode, probed, then ranked.
    val m = metaState.value
    val ep = episode.value
    LaunchedEffect(m.id, m.isSeries, ep?.id) {
        if (m.isSeries && ep == null) return@LaunchedEffect
        streams.value = null
        streamError.value = ""
        val list = try {
            model.streams(m.type, ep?.id ?: m.id, streamKey)
        } catch (e: Exception) {
            streamError.value = e.message ?: "error"
            emptyList()
        }
        checking.value = true
        model.probe(list)
        checking.value = false
        streams.value = model.rank(list)
    }

    // Play from the hero, or Play pressed before the streams were in: the best stream plays.
    LaunchedEffect(wantPlay.value, streams.value) {
        val list = streams.value ?: return@LaunchedEffect
        if (!wantPlay.value || list.isEmpty()) return@LaunchedEffect
        wantPlay.value = false
        val (label, contentId) = playLabel(metaState.value, episode.value)
        model.playBest(list, label, metaState.value.type, contentId, metaState.value.poster, show(metaState.value))
    }

    // Choosing an episode moves focus on to its streams once they are in.
    LaunchedEffect(streams.value) {
        if (!autoFromEpisode.value || streams.value.isNullOrEmpty()) return@LaunchedEffect
        autoFromEpisode.value = false
        delay(120)
        try { streamFocus.requestFocus() } catch (_: Exception) {}
    }

    Box(Modifier.fillMaxSize().background(C.paper)) {
        Img(m.heroImage, Modifier.fillMaxHeight().fillMaxWidth(0.7f).align(Alignment.TopEnd))
        Box(Modifier.fillMaxHeight().fillMaxWidth(0.7f).align(Alignment.TopEnd).fadeLeft())
        Box(Modifier.fillMaxSize().fadeUp())
        VerticalPin(0.12f) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 40.dp, bottom = 80.dp),
                verticalArrangement = Arrangement.spacedBy(26.dp),
                content = LazyColumnContent(
                    metaState, wantPlay, playFocus, streams, season, episodeFocus, autoFromEpisode, episode,
                    checking, streamError, model, stMem, streamFocus, streamKey,
                ),
            )
        }
    }
}

/** The label a play carries, and the id of what plays: the episode's for a series. */
private fun playLabel(meta: Meta, episode: Episode?): Pair<String, String> =
    if (episode == null) meta.name to meta.id
    else "${meta.name} · S${episode.season}E${episode.number} ${episode.title}" to episode.id

/** The show an episode belongs to; empty for a movie. */
private fun show(meta: Meta) = if (meta.isSeries) meta.name else ""

/** Plays the stream chosen on the title screen. */
internal fun play(model: AppModel, streamKey: String?, meta: MutableState<Meta>, episode: MutableState<Episode?>, s: Stream) {
    val (label, contentId) = playLabel(meta.value, episode.value)
    model.playStream(s, label, meta.value.type, contentId, meta.value.poster, show(meta.value))
}
