/*
 * Shows the streams section from shared state holders for the title, episode, stream list,
 * checking flag and error text. A null list means streams are still loading, an empty list shows
 * the error or a no-streams notice with a button that opens addons, and a non-empty list goes to
 * StreamRow along with the same title and episode states.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/** Streams section item: heading, then a loading hint, an empty/error notice or the stream row. */
@Composable
internal fun LazyItemScope.StreamsItem(
    metaState: MutableState<Meta>,
    episodeState: MutableState<Episode?>,
    streamsState: MutableState<List<Stream>?>,
    checkingState: MutableState<Boolean>,
    streamErrorState: MutableState<String>,
    model: AppModel,
    streamMemory: RowMemory,
    streamFocus: FocusRequester,
    streamKey: String,
) {
    val meta by metaState
    val episode by episodeState
    val streams by streamsState
    val checking by checkingState
    val streamError by streamErrorState
    // Only a series with a chosen episode gets the suffix, so season 2 episode 5 gives "Streams
    // for S2E5"; the !! is needed because a delegated property cannot be smart-cast.
    val streamsTitle = if (meta.isSeries && episode != null) "Streams for S${episode!!.season}E${episode!!.number}" else "Streams"
    Column {
        SectionTitle(streamsTitle, modifier = Modifier.padding(start = 40.dp))
        // Copied into a local so the null and empty checks below can smart-cast it.
        val streamList = streams
        if (streamList == null) {
            Text(if (checking) "Finding streams and checking your connection\u2026" else "Looking for streams\u2026",
                color = C.muted, modifier = Modifier.padding(horizontal = 40.dp))
        } else if (streamList.isEmpty()) {
            Column(modifier = Modifier.padding(horizontal = 40.dp)) {
                // Any non-empty error text replaces the no-streams hint.
                Text(
                    if (streamError.isNotEmpty()) "Couldn\u2019t get streams (${streamError})." else "No streams found. Add a stream addon to play this.",
                    color = C.muted,
                )
                Spacer(Modifier.height(10.dp))
                PillButton("Add a stream addon", onClick = OpenAddonsAction(model))
            }
        } else {
            HorizontalPin(0.04f, content = { StreamRow(streamMemory, streamList, streamFocus, model, streamKey, metaState, episodeState)() })
        }
    }
}
