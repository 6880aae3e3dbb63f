/*
 * Lays out a title's header as a lazy-list item, with a fixed-size poster on the left and a
 * width-capped text column on the right. Each optional line (facts, genres, description, cast) is
 * emitted only when its field is non-empty, so missing data leaves no blank gap. For non-series
 * titles, a play button sets the shared wantPlay flag, and the streams list supplied by the caller
 * decides the button label. playFocus is attached to that button so the caller can move focus onto
 * it; for series no button is composed, so nothing is attached to the requester.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/** Header of the title screen: poster, metadata and, for movies, the play button. */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun LazyItemScope.TitleDetails(
    meta: Meta,
    wantPlay: MutableState<Boolean>,
    streams: List<Stream>?,
    playFocus: FocusRequester
) {
    Row(
        modifier = Modifier.padding(horizontal = 40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Width 140dp at a 2:3 ratio gives a poster 210dp tall.
        Img(
            meta.poster,
            Modifier
                .width(140.dp)
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(10.dp))
        )
        Spacer(Modifier.width(24.dp))

        // The 600dp cap keeps long descriptions from stretching across the whole screen, so the
        // text wraps and ellipsizes within that width.
        Column(
            modifier = Modifier.widthIn(max = 600.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The name is limited to two lines and ends with an ellipsis beyond that.
            Text(
                text = meta.name,
                color = C.ink,
                style = MaterialTheme.typography.displaySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            if (meta.facts.isNotEmpty()) {
                Text(
                    text = meta.facts,
                    color = C.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }

            // Genres are joined with a spaced middle dot, so ["Drama", "Crime"] becomes "Drama  ·
            // Crime".
            val genres = meta.genres
            if (genres.isNotEmpty()) {
                Text(
                    text = genres.joinToString("  ·  "),
                    color = C.muted,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // The description is cut to four lines.
            if (meta.description.isNotEmpty()) {
                Text(
                    text = meta.description,
                    color = C.ink,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }

            // Only the first four names are shown, so six cast members give "Starring A, B, C, D"
            // on one ellipsized line.
            val cast = meta.cast
            if (cast.isNotEmpty()) {
                Text(
                    text = "Starring ${cast.take(4).joinToString(", ")}",
                    color = C.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            // Series titles get no play row here.
            if (!meta.isSeries) {
                Row(
                    modifier = Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Play was requested but the streams have not arrived yet
                    val isResolving = wantPlay.value && streams == null
                    // Once streams is non-null, even as an empty list, the label returns to "Play"
                    // while wantPlay can still be true. For example, true with null shows "Finding
                    // a stream…", and true with an empty list shows "Play".
                    val playText = if (isResolving) "Finding a stream…" else "Play"

                    // The click only ever sets the flag to true, and nothing in this composable
                    // sets it back to false, so pressing again while resolving changes nothing.
                    PillButton(
                        text = playText,
                        onClick = { wantPlay.value = true },
                        primary = true,
                        icon = Icons.Default.PlayArrow,
                        modifier = Modifier.focusRequester(playFocus)
                    )
                }
            }
        }
    }
}
