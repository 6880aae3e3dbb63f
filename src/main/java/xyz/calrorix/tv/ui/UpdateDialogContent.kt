/*
 * Renders the body of a TV app's update dialog: a fixed title and the installed version, then one
 * screen picked by the string in state. The state, progress, file and error holders are shared
 * with AppModel.startUpdate and the click handlers, so when any of them writes a new value, this
 * class recomposes into the matching screen. Every screen that has buttons attaches first to its
 * primary button, so a single focus request lands on the main action whichever screen is shown;
 * the checking screen has no button to focus.
 */
package xyz.calrorix.tv.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the update dialog, chosen by the plain string in [state]. Only the listed strings
 * have their own screen; any other value shows the error screen.
 */
internal class UpdateDialogContent(
  private val installed: String,
  private val model: AppModel,
  private val first: FocusRequester,
  private val state: MutableState<String>,
  private val scope: CoroutineScope,
  private val progress: MutableState<Float>,
  private val ctx: Context,
  private val file: MutableState<File?>,
  private val error: MutableState<String>,
  private val code: Int,
) {
  @Composable
  operator fun invoke() {
    Text("Calrorix TV updates", color = C.ink, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
    Text(
      "You have version $installed",
      color = C.muted,
      fontSize = 16.sp,
      modifier = Modifier.padding(top = 4.dp),
    )
    Spacer(Modifier.height(20.dp))

    // Read once per composition, and every use below goes through a safe call because the model
    // may hold no update.
    val update = model.update
    // The state is matched as a raw string, so a misspelled state falls through to the else
    // branch and shows the [error] text.
    when (state.value) {
      "checking" -> {
        Text("Checking for a new version\u2026", color = C.ink, fontSize = 18.sp)
      }

      "available" -> {
        Text(
          "Version ${update?.name} is ready",
          color = C.ink,
          fontSize = 22.sp,
          fontWeight = FontWeight.Bold,
        )
        // Converts bytes to binary megabytes: 5,242,880 bytes gives 5.0. A missing size becomes 0,
        // which the check below hides.
        val mb = (update?.size ?: 0L) / (1024.0 * 1024.0)
        if (mb > 0) {
          // Locale.US keeps a dot as the decimal mark whatever the device language, so 1,572,864
          // bytes always reads "1.5 MB".
          Text(
            String.format(Locale.US, "%.1f MB", mb),
            color = C.muted,
            fontSize = 15.sp,
          )
        }
        val notes = update?.notes
        // Null and empty notes both skip the text, so no blank gap is added under the size.
        if (!notes.isNullOrEmpty()) {
          Text(
            notes,
            color = C.ink,
            fontSize = 17.sp,
            modifier = Modifier.padding(top = 10.dp),
          )
        }
        Spacer(Modifier.height(22.dp))
        Row(
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top,
        ) {
          PillButton(
            "Update now",
            {
              // The call receives the same holders this class reads, so whatever it writes to
              // state, progress, file or error is what the next recomposition shows.
              model.startUpdate(
                scope,
                state,
                progress,
                ctx,
                file,
                error,
              )
            },
            primary = true,
            modifier = Modifier.focusRequester(first),
          )
          // Dismissal goes through the model, leaving state untouched.
          PillButton("Later", DismissDialogClick(model), primary = false)
        }
      }

      "downloading" -> {
        Text("Downloading\u2026", color = C.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        // Read once so the bar width and the percentage below come from the same value.
        val p = progress.value
        Box(
          Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0x33FFFFFF)),
        ) {
          // A minimum width keeps a sliver of the bar visible at 0%.
          Box(
            Modifier
              .fillMaxWidth(p.coerceIn(0.02f, 1f))
              .height(8.dp)
              .clip(RoundedCornerShape(4.dp))
              .background(C.accent),
          )
        }
        // toInt truncates rather than rounds: 0.456 shows "45%". At 0 the text says "0%" while the
        // bar still shows its 2% minimum.
        Text(
          "${(p * 100).toInt()}%",
          color = C.muted,
          fontSize = 15.sp,
          modifier = Modifier.padding(top = 8.dp),
        )
      }

      "permission" -> {
        Text(
          "Allow Calrorix TV to install updates",
          color = C.ink,
          fontSize = 20.sp,
          fontWeight = FontWeight.Bold,
        )
        Text(
          "Android asks once. Open the setting, switch on \"Allow from this source\", " +
            "press Back, then come here and try again.",
          color = C.muted,
          fontSize = 16.sp,
          modifier = Modifier.padding(top = 6.dp),
        )
        Spacer(Modifier.height(20.dp))
        Row(
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Only the context is passed, since opening the setting needs none of the dialog's
          // state.
          PillButton(
            "Open the setting",
            UpdateDialogOpenPermission(ctx),
            primary = true,
            modifier = Modifier.focusRequester(first),
          )
          // Reuses the file already downloaded for the retry, so the download is not repeated
          // after the permission is granted.
          PillButton(
            "Try again",
            UpdateDialogRetryInstall(ctx, file, state),
            primary = false,
          )
        }
      }

      "ready" -> {
        Text(
          "Press Install on the next screen.",
          color = C.ink,
          fontSize = 20.sp,
          fontWeight = FontWeight.Bold,
        )
        Text(
          "Calrorix TV closes while it updates. Open it again afterwards.",
          color = C.muted,
          fontSize = 16.sp,
          modifier = Modifier.padding(top = 6.dp),
        )
        Spacer(Modifier.height(20.dp))
        Row(
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Builds the install action from the file holder, so pressing it again relaunches the
          // installer with the already downloaded file without a new download.
          PillButton(
            "Install again",
            UpdateDialogInstall(file, ctx),
            primary = true,
            modifier = Modifier.focusRequester(first),
          )
          // Closing here dismisses without changing state, the same as Later on the available
          // screen.
          PillButton("Close", DismissDialogClick(model), primary = false)
        }
      }

      "uptodate" -> {
        Text("You're up to date.", color = C.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
        PillButton(
          "Done",
          DismissDialogClick(model),
          primary = true,
          modifier = Modifier.focusRequester(first),
        )
      }

      else -> {
        // Shows whatever text the failing step left in error. A state string with no branch of its
        // own also lands here, so the text may be stale or empty.
        Text(error.value, color = C.ink, fontSize = 18.sp)
        Spacer(Modifier.height(20.dp))
        Row(
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Gets the same state and error holders, so a new check can move the dialog back to
          // checking or on to another screen from here.
          PillButton(
            "Try again",
            UpdateDialogCheck(scope, state, code, model, error),
            primary = true,
            modifier = Modifier.focusRequester(first),
          )
          // Closing keeps the current state value, since only the model is passed.
          PillButton("Close", DismissDialogClick(model), primary = false)
        }
      }
    }
  }
}
