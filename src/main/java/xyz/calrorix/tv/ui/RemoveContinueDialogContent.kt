/*
 * Shows the confirmation for removing one item from Continue watching: a title, the item's name
 * cut to one line with an ellipsis, a warning and two pill buttons. It has no Column of its own,
 * so its texts, spacer and button row are laid out by whatever container the caller wraps it in.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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

@Composable
private fun RemoveContinueDialogContent(item: CwItem, keep: FocusRequester, model: AppModel) {
    Text("Remove from Continue watching?", color = C.ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
    Text(item.name, modifier = Modifier.padding(top = 6.dp), color = C.muted, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    Text("Your place in it is forgotten.", modifier = Modifier.padding(top = 2.dp), color = C.muted, fontSize = 16.sp)
    Spacer(Modifier.height(24.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The caller's `keep` requester is attached here, so the caller can move focus to the keep
        // choice; choosing it only closes the dialog.
        PillButton("Keep it", {model.dialog = null}, true,
            modifier = Modifier.focusRequester(keep))
        // The item is forgotten before the dialog is cleared, so closing happens only after the
        // removal call returns.
        PillButton("Remove", {model.forgetContinue(item); model.dialog = null})
    }
}
