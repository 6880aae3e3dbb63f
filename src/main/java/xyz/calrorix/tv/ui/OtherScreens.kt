/*
 * Compose screens for the TV: a search screen, a link screen, a profile picker, and two dialogs
 * for starting or joining a watch party, plus a QR bitmap helper. TvTextField is the shared input.
 * Each screen keeps its text in remembered state, passes it in as `value`, and takes edits back
 * through `onChange` and submits through `onSubmit`. Each screen asks for focus in a
 * `LaunchedEffect` once it is composed, and the dialogs first wait 50 ms. Search runs as a
 * cancellable coroutine, while the join dialog checks the code in joinCodeDialogGo and then waits
 * for the model's callback.
 */
package xyz.calrorix.tv.ui

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Single-line text field for D-pad use: Up/Down leave the field, Left/Right leave it at the text edges. */
@Composable
fun TvTextField(
  value: String,
  onChange: (String) -> Unit,
  hint: String,
  onSubmit: () -> Unit,
  modifier: Modifier = Modifier,
  url: Boolean = false,
) {
  // Only used for the border colour; it follows the inner BasicTextField's focus, not the Box's.
  var focused by remember { mutableStateOf(false) }
  val fm = LocalFocusManager.current
  val kb = LocalSoftwareKeyboardController.current
  // Keep our own TextFieldValue so the cursor position survives; the parent's
  // `value` is fed back in as the text only.
  var tf by remember { mutableStateOf(TextFieldValue(value)) }
  // Runs during composition. After a local edit, `onChange` makes the parent's value equal
  // `tf.text`, so nothing is reset. When the parent sets the text itself, for example clearing
  // "abc" to "", `tf` becomes "" with the cursor at 0.
  if (tf.text != value) {
    // External change: snap selection to end.
    tf = TextFieldValue(value, selection = TextRange(value.length))
  }
  Box(
    modifier = modifier
      .clip(RoundedCornerShape(12.dp))
      .background(C.paper2)
      .border(BorderStroke(2.dp, if (focused) C.ink else C.paper3), RoundedCornerShape(12.dp))
      .padding(horizontal = 16.dp, vertical = 12.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // The hint depends on the parent's `value`, not on `tf`, so it shows only while the parent
    // holds an empty string.
    if (value.isEmpty()) {
      Text(hint, color = C.muted, style = MaterialTheme.typography.bodyMedium)
    }
    BasicTextField(
      value = tf,
      // Only push the text up to the parent when it actually changed;
      // selection-only changes stay local.
      onValueChange = { v ->
        tf = v
        if (v.text != value) onChange(v.text)
      },
      textStyle = TextStyle(color = C.ink, fontSize = 16.sp),
      singleLine = true,
      keyboardOptions =
        KeyboardOptions(
          keyboardType = if (url) KeyboardType.Uri else KeyboardType.Text,
          imeAction = if (url) ImeAction.Go else ImeAction.Search,
        ),
      keyboardActions =
        KeyboardActions(
          onDone = {
            kb?.hide()
            onSubmit()
          },
          onGo = {
            kb?.hide()
            onSubmit()
          },
          onSearch = {
            kb?.hide()
            onSubmit()
          },
        ),
      modifier =
        Modifier.fillMaxWidth()
          .onFocusChanged { focused = it.isFocused }
          .onPreviewKeyEvent preview@{ e ->
            if (e.type != KeyEventType.KeyDown) return@preview false
            // Uses the local `tf`, because only it knows the cursor. A selected range is not
            // collapsed, so Left or Right with text selected stays in the field. For "abc" with
            // the cursor at 3, `atEnd` is true.
            val sel = tf.selection
            val atStart = sel.collapsed && sel.start == 0
            val atEnd = sel.collapsed && sel.end == tf.text.length
            // Each handled branch returns the Boolean from `moveFocus`. If there is no target in
            // that direction, the event is not consumed and the text field receives it. Up and
            // Down still hide the keyboard in that case.
            when (e.key) {
              Key.DirectionDown -> {
                // Leaving the field hides the keyboard first.
                kb?.hide()
                fm.moveFocus(FocusDirection.Down)
              }
              Key.DirectionUp -> {
                kb?.hide()
                fm.moveFocus(FocusDirection.Up)
              }
              // Away from the edge this returns false, so the text field moves the cursor left or
              // right as usual.
              Key.DirectionLeft -> if (atStart) { kb?.hide(); fm.moveFocus(FocusDirection.Left) } else false
              Key.DirectionRight -> if (atEnd) { kb?.hide(); fm.moveFocus(FocusDirection.Right) } else false
              else -> false
            }
          },
      cursorBrush = SolidColor(C.accent),
    )
  }
}

/** Search screen for movies and shows. */
@Composable
fun SearchScreen(model: AppModel) {
  // The raw query as typed. It is trimmed only when a search is decided on.
  var q by remember { mutableStateOf("") }
  // null means no search has finished yet, which is different from a finished search with an empty
  // list. The `when` below relies on that difference.
  var results by remember { mutableStateOf<List<Meta>?>(null) }
  var searching by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  val focusReq = remember { FocusRequester() }
  // The running search; a newer one cancels it, so a late older answer never replaces newer results.
  var job by remember { mutableStateOf<Job?>(null) }

  /** Searches once the trimmed query has at least two characters. */
  fun run() {
    // Example: " a " trims to "a", which has length 1, so it returns without touching `searching`
    // or the running job.
    val text = q.trim()
    if (text.length < 2) return
    searching = true
    // Cancels the previous search before starting this one. Submitting and the debounce can both
    // call `run` for the same text, and the later call cancels the earlier job.
    job?.cancel()
    job = scope.launch {
      // Any failure becomes an empty list, so searching is always cleared and the screen shows
      // "Nothing found" instead of staying on "Searching…". A cancelled search ends here.
      val r = try { model.search(text) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
      results = r
      searching = false
    }
  }

  // Debounced live search.
  LaunchedEffect(q) {
    // The effect is keyed on `q`, so each keystroke cancels the pending delay. A search starts
    // only after 600 ms without typing, and only for trimmed queries of two or more characters.
    if (q.trim().length >= 2) {
      delay(600)
      run()
    }
  }

  // Focus the search field when the screen opens.
  LaunchedEffect(Unit) {
    // `requestFocus` throws when the requester is not attached to any node. That exception is
    // swallowed, so focus is simply not set.
    try { focusReq.requestFocus() } catch (e: Exception) {}
  }

  Column(
    Modifier.fillMaxSize().background(C.paper).padding(start = LocalRailInset.current + 28.dp, top = 32.dp, end = 40.dp),
    verticalArrangement = Arrangement.Top,
  ) {
    Text("Search", color = C.ink, style = MaterialTheme.typography.displaySmall)
    Spacer(Modifier.height(14.dp))
    TvTextField(
      value = q,
      onChange = { q = it },
      hint = "Movies and shows",
      onSubmit = ::run,
      modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth().focusRequester(focusReq),
    )
    Spacer(Modifier.height(18.dp))

    // A local copy, so the delegated state can be smart-cast after the null checks.
    val r = results
    // With no earlier results, "Searching…" shows while a search runs. Empty earlier results show
    // "Searching…" while a new search runs. Non-empty earlier results stay on screen during a new
    // search. With `results` still null and no search running, nothing appears below the field.
    when {
      searching && r == null -> Text("Searching…", color = C.muted)
      r != null && r.isEmpty() ->
        Text(if (searching) "Searching…" else "Nothing found. Try other words.", color = C.muted)
      r != null -> {
        // Every type other than "movie" is listed under "Series". Series comes before Movies, and
        // an empty group is dropped, so the list may hold only one group.
        val groups =
          listOf(
            "Series" to r.filter { it.type != "movie" },
            "Movies" to r.filter { it.type == "movie" },
          ).filter { it.second.isNotEmpty() }
        VerticalPin(0.20f) {
          // The bottom padding leaves 200 dp of space below the last row.
          LazyColumn(contentPadding = PaddingValues(top = 6.dp, bottom = 200.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            searchGroupsContent(groups, model)
          }
        }
      }
    }
  }
}

/** Search results, one row of posters a group ("Series", "Movies"), keyed by the group. */
internal fun LazyListScope.searchGroupsContent(groups: List<Pair<String, List<Meta>>>, model: AppModel) {
  items(groups, key = FirstOfPair) { (title, metas) ->
    Column {
      SectionTitle(title)
      // `MetaRowSection` returns a composable lambda, which is invoked at once inside this Column.
      MetaRowSection(metas, model)()
    }
  }
}

/** Paste a YouTube or direct link to play it. */
@Composable
fun LinkScreen(model: AppModel) {
  var url by remember { mutableStateOf("") }
  val focusReq = remember { FocusRequester() }

  // Focus the link field when the screen opens.
  LaunchedEffect(Unit) {
    try { focusReq.requestFocus() } catch (e: Exception) {}
  }

  Column(
    Modifier.fillMaxSize().background(C.paper).padding(start = LocalRailInset.current + 28.dp, top = 32.dp, end = 40.dp),
    verticalArrangement = Arrangement.Top,
  ) {
    Text("YouTube & links", color = C.ink, style = MaterialTheme.typography.displaySmall)
    Spacer(Modifier.height(6.dp))
    Text(
      "Paste a YouTube link, or a direct video link (.mp4, .m3u8…). It plays for everyone in the room.",
      color = C.muted,
      style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      TvTextField(
        value = url,
        onChange = { url = it },
        hint = "https://youtube.com/watch?v=…",
        onSubmit = { if (url.isNotBlank()) model.startLink(url) },
        modifier = Modifier.width(560.dp).focusRequester(focusReq),
        url = true,
      )
      Spacer(Modifier.width(12.dp))
      PillButton("Play", { if (url.isNotBlank()) model.startLink(url) }, primary = true, icon = Icons.Default.PlayArrow)
    }
    Spacer(Modifier.height(14.dp))
    Text(
      "Tip: typing a link with the remote is slow. Paste it on your phone in the room instead, and the TV plays it.",
      color = C.muted,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}

/** Choose a profile on the TV. */
@Composable
fun ProfilesScreen(model: AppModel) {
  val focusReq = remember { FocusRequester() }
  LaunchedEffect(Unit) {
    try { focusReq.requestFocus() } catch (e: Exception) {}
  }
  Column(
    Modifier.fillMaxSize().background(C.paper),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text("Who’s watching?", color = C.ink, style = MaterialTheme.typography.displaySmall)
    Spacer(Modifier.height(28.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
      // Exactly one avatar gets `focusReq`: the current profile, or the first one when `profileId`
      // is empty. If `profileId` is set but matches no profile, none gets it, `requestFocus`
      // throws, and that exception is swallowed.
      model.info.profiles.forEachIndexed { i, p ->
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          // Focus on the CURRENT profile (or the first if none is active).
          val focusMod =
            if (p.id == model.info.profileId || (model.info.profileId.isEmpty() && i == 0)) {
              Modifier.focusRequester(focusReq)
            } else {
              Modifier
            }
          Surface(
            onClick = { model.chooseProfile(p) },
            modifier = Modifier.size(96.dp).then(focusMod),
            shape = ClickableSurfaceDefaults.shape(shape = CircleShape),
            colors =
              ClickableSurfaceDefaults.colors(
                containerColor = C.accent,
                contentColor = C.accentInk,
                focusedContainerColor = C.accent,
                focusedContentColor = C.accentInk,
              ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.1f),
            border = ClickableSurfaceDefaults.border(
              border = if (p.id == model.info.profileId) Border(BorderStroke(3.dp, C.paper3), shape = CircleShape) else Border.None,
              focusedBorder = Border(BorderStroke(3.dp, C.ink), shape = CircleShape),
            ),
          ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
              // An empty name gives an empty initial, because `take(1)` of "" is "".
              Text(p.name.take(1).uppercase(), color = C.accentInk, style = MaterialTheme.typography.displaySmall)
            }
          }
          Spacer(Modifier.height(10.dp))
          Text(p.name + if (p.id == model.info.profileId) " (now)" else "", color = C.ink, style = MaterialTheme.typography.titleMedium)
        }
      }
    }
    Spacer(Modifier.height(28.dp))
    PillButton("Manage profiles", { model.openWeb("profiles") })
  }
}

/** Bold text at the given size in sp, with wide letter spacing. */
@Composable
private fun Text(
  text: String,
  color: Color,
  fontSizeOverride: Int,
  modifier: Modifier = Modifier,
) {
  // The named `fontSize` argument does not match this private overload's `fontSizeOverride`, so
  // this call resolves to the library `Text`, not to itself.
  Text(
    text,
    modifier = modifier,
    color = color,
    fontSize = fontSizeOverride.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 3.sp,
  )
}

/** Renders text as a QR code bitmap, or null when the text is empty or encoding fails. */
fun qrBitmap(text: String, size: Int): Bitmap? {
  // Any exception from encoding or from creating the bitmap returns null, the same as empty text.
  try {
    if (text.isEmpty()) return null
    val writer = QRCodeWriter()
    // A margin of 0 removes the quiet zone. The matrix can differ from the requested `size`, so
    // the width and height below are read from the matrix.
    val matrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 0))
    val w = matrix.width
    val h = matrix.height
    // Pixels are in row-major order: x is `i % w` and y is `i / w`. For example, with w = 3, i = 4
    // is x = 1, y = 1. Set modules are opaque black and the rest are opaque white.
    val pixels = IntArray(w * h) { i ->
      if (matrix[i % w, i / w]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
  } catch (e: Exception) {
    return null
  }
}

/** Needs at least six letters or digits before asking the model to join. */
internal fun joinCodeDialogGo(model: AppModel, code: MutableState<String>, error: MutableState<String>, checking: MutableState<Boolean>) {
  // Only the length is checked on the cleaned code. `model.joinCode` receives the raw text, dashes
  // included. For example, "ABCD-EFGH" cleans to 8 characters and passes, while "AB-CD" cleans to
  // 4 and sets the error.
  val clean = code.value.filter { it.isLetterOrDigit() }
  if (clean.length < 6) {
    error.value = "Type the code your friend sent you."
    return
  }
  // Sets checking and clears the error before the call. The callback clears checking in every case
  // and replaces the error only when the model reports one.
  checking.value = true
  error.value = ""
  model.joinCode(code.value) { err ->
    checking.value = false
    if (err != null) error.value = err
  }
}

/**
 * Dialog for typing an invite code. Its three values are held as MutableState objects, not only as
 * delegated values, so JoinCodeSubmit and JoinCodeInput can write to them.
 */
@Composable
fun JoinCodeDialog(model: AppModel) {
  val codeState = remember { mutableStateOf("") }
  val code by codeState
  val errorState = remember { mutableStateOf("") }
  val error by errorState
  val checkingState = remember { mutableStateOf(false) }
  val checking by checkingState
  val focusReq = remember { FocusRequester() }
  // Rebuilt on each composition from the same state objects, then shared by the field's submit and
  // the Join button.
  val submit = JoinCodeSubmit(checkingState, model, codeState, errorState)

  // Turning off the platform default width lets the 520 dp width of the Column take effect.
  // Dismissing and the Cancel button both use `JoinCodeDismiss(model)`.
  Dialog(onDismissRequest = JoinCodeDismiss(model), properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Column(
      Modifier.width(520.dp).clip(RoundedCornerShape(16.dp)).background(C.paper2).padding(28.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text("Someone invited you?", color = C.ink, style = MaterialTheme.typography.headlineSmall)
      Text("Enter the code to join the party.", modifier = Modifier.padding(top = 4.dp), color = C.muted, style = MaterialTheme.typography.bodyMedium)
      Spacer(Modifier.height(18.dp))
      TvTextField(
        value = code,
        onChange = JoinCodeInput(codeState, errorState),
        hint = "ABCD-EFGH",
        onSubmit = submit,
        modifier = Modifier.fillMaxWidth().focusRequester(focusReq),
      )
      // Shown only while there is an error, in the accent colour, under the field.
      if (error.isNotEmpty()) Text(error, color = C.accent, modifier = Modifier.padding(top = 10.dp), style = MaterialTheme.typography.bodyMedium)
      Spacer(Modifier.height(18.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        PillButton(
          if (checking) "Joining…" else "Join the party",
          submit,
          primary = true,
          icon = Icons.Default.Share,
        )
        PillButton("Cancel", JoinCodeDismiss(model))
      }
    }
  }
  LaunchedEffect(Unit) {
    // Give the dialog a moment to attach before focusing the field.
    delay(50)
    // If the field is still not attached after the wait, the exception is swallowed and no element
    // gets focus.
    try { focusReq.requestFocus() } catch (e: Exception) {}
  }
}

/**
 * Dialog offering two choices. Dismissing it sets `model.dialog` to null. "Join with a code" sets
 * `model.dialog` to `Dlg.JoinCode` instead of closing it.
 */
@Composable
fun TogetherDialog(model: AppModel) {
  val focusReq = remember { FocusRequester() }
  Dialog(onDismissRequest = { model.dialog = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Column(
      Modifier.width(480.dp).clip(RoundedCornerShape(16.dp)).background(C.paper2).padding(28.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text("Watch together", color = C.ink, style = MaterialTheme.typography.headlineSmall)
      Text("Watch in sync with friends, on any screen.", modifier = Modifier.padding(top = 4.dp), color = C.muted, style = MaterialTheme.typography.bodyMedium)
      Spacer(Modifier.height(20.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        PillButton(
          "Start a party",
          { model.together() },
          primary = true,
          icon = Icons.Default.Share,
          modifier = Modifier.focusRequester(focusReq),
        )
        PillButton("Join with a code", { model.dialog = Dlg.JoinCode })
      }
    }
  }
  LaunchedEffect(Unit) {
    // Give the dialog a moment to attach, then focus the first button.
    delay(50)
    try { focusReq.requestFocus() } catch (e: Exception) {}
  }
}
