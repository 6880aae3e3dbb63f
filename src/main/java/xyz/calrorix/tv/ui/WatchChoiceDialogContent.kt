/*
 * Draws the body of the watch-choice dialog: a heading, the chosen title's label, and two
 * equal-width cards for viewing alone or together. Calling the instance emits this content, so it
 * must be invoked from a composable context. The texts, spacer and row come out one after another,
 * so the caller's layout decides how they stack. Each card gets an action object built from the
 * same model and choice, and the focus requester is attached only to the first card.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import java.util.Locale

internal class WatchChoiceDialogContent(
    private val choice: Dlg.WatchChoice,
    private val requester: FocusRequester,
    private val model: AppModel,
) {
    @Composable operator fun invoke() {
        Text(
            "How do you want to watch?",
            color = C.ink,
            fontSize = 32.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // Locale.ROOT keeps the uppercasing independent of the device language, for example the
        // Turkish dotted i; long labels are cut to one line with an ellipsis.
        Text(
            choice.label.uppercase(Locale.ROOT),
            modifier = Modifier.padding(top = 6.dp),
            color = C.muted,
            fontSize = 15.sp,
            letterSpacing = 2.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(28.dp))
        // Top alignment lines up the cards at their top edges when their heights differ.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The requester sits on this card, so a focus request after composition lands on Watch
            // alone; weight 1f on both cards splits the width left after the 20 dp gap equally.
            ChoiceCard(
                "Watch alone",
                "Just you",
                "person",
                false,
                Modifier
                    .weight(1f)
                    .focusRequester(requester),
                WatchAloneAction(model, choice),
            )
            // Gets the same model and choice as the first card and no focus requester.
            ChoiceCard(
                "Watch together",
                "Invite your profiles or friends",
                "group",
                true,
                Modifier.weight(1f),
                WatchTogetherAction(model, choice),
            )
        }
    }
}
