/*
 * Draws the TV app's shared building blocks for modal sheets: canvas glyphs, hashed avatar
 * colours, focusable choice and invite cards, and an animated panel. Four dialogs are built from
 * them. Each dialog opens through Compose's Dialog, wraps its content in Sheet, and closes by
 * setting model.dialog to null. After a short delay each dialog asks a FocusRequester for focus
 * and swallows the exception thrown when the requester is not yet attached. InviteDialog loads
 * devices from Engine.call("devices") into state it hands to its content. UpdateDialog compares
 * Updater.latest() with the installed code, then writes the result to model.update and to a string
 * state its content reads.
 */
package xyz.calrorix.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import xyz.calrorix.tv.Engine
import xyz.calrorix.tv.Updater
import xyz.calrorix.tv.objects
import xyz.calrorix.tv.str

// Deterministic avatar colour — the same name always maps to the same colour.
private val AvatarColors = listOf(
    Color(0xFFC9F27A),
    Color(0xFF9AD1FF),
    Color(0xFFFFB27A),
    Color(0xFFE0A6FF),
    Color(0xFFFFE08A),
    Color(0xFF8FE3C9),
)

/** The kinds of [Glyph] beside "person" and "group". */
object Glyphs {
    // Glyph compares kind against these strings, and any kind matching neither these nor "group"
    // falls through to the single-person drawing.
    const val CLOCK = "clock"
    const val STAR = "star"
}

// A simple "person"/"group" glyph (or a clock or a star) drawn in the tint colour.
@Composable
fun Glyph(kind: String, tint: Color, size: Dp = 30.dp) {
    // Every coordinate below is a fraction of the canvas width w or height h, so the drawing
    // scales with size; on a 100 px canvas the clock ring has a 42 px radius.
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        if (kind == Glyphs.CLOCK) {
            // The ring radius of 0.42w plus half of the 0.12w stroke reaches 0.48w, which keeps
            // the outline inside the canvas.
            drawCircle(tint, radius = w * 0.42f, style = Stroke(width = w * 0.12f))
            // These are two hands from the centre: one straight up to 0.25h and one to the right
            // to 0.7w, giving a three o'clock face.
            drawLine(tint, center, Offset(w * 0.5f, h * 0.25f), strokeWidth = w * 0.1f)
            drawLine(tint, center, Offset(w * 0.7f, h * 0.5f), strokeWidth = w * 0.1f)
        } else if (kind == Glyphs.STAR) {
            // Five points, alternating outer and inner radius, starting straight up.
            val star = Path()
            // There are ten vertices 36 degrees apart, with even indices on the outer radius 0.5w
            // and odd ones on the inner 0.2w. On a square canvas, i = 0 at -90 degrees lands at
            // (0.5w, 0), the top centre, because y grows downward.
            for (i in 0 until 10) {
                val r = if (i % 2 == 0) w * 0.5f else w * 0.2f
                val a = Math.toRadians(-90.0 + i * 36.0)
                val x = w * 0.5f + r * Math.cos(a).toFloat()
                val y = h * 0.5f + r * Math.sin(a).toFloat()
                if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
            }
            star.close()
            drawPath(star, tint)
        } else if (kind == "group") {
            // The two side figures are drawn first at 78% size and half opacity, so the full-size
            // centre figure painted last overlaps them.
            drawPerson(w, tint, h, w * 0.20f, scale = 0.78f, alpha = 0.55f) // left
            drawPerson(w, tint, h, w * 0.80f, scale = 0.78f, alpha = 0.55f) // right
            drawPerson(w, tint, h, w * 0.50f, scale = 1.0f, alpha = 1.0f)   // centre, in front
        } else {
            drawPerson(w, tint, h, w * 0.50f, scale = 1.0f, alpha = 1.0f)
        }
    }
}

/**
 * The head is a circle at (cx, 0.33h) with radius 0.17w·scale. The body is the top half of an oval
 * whose top edge sits at 0.58h: the sweep from 180 to 360 degrees passes through the top, and
 * useCenter fills it as a half-disc. At scale 1 the oval is 0.8h tall, so the shoulders span 0.58h
 * to 0.98h.
 */
private fun DrawScope.drawPerson(w: Float, tint: Color, h: Float, cx: Float, scale: Float, alpha: Float) {
    drawCircle(color = tint.copy(alpha = alpha), radius = w * 0.17f * scale, center = Offset(cx, h * 0.33f))
    val tw = w * 0.52f * scale
    drawArc(
        color = tint.copy(alpha = alpha),
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = true,
        topLeft = Offset(cx - tw / 2f, h * 0.58f),
        size = Size(tw, h * 0.80f * scale),
    )
}

/**
 * This is a rolling hash with multiplier 31 over the lowercased name, so "Ann" and "ann" share a
 * colour. Int overflow simply wraps, and masking with 0x7fffffff clears the sign bit so the
 * remainder is never negative. For example, "ab" gives 97·31 + 98 = 3105, and 3105 % 6 = 3 picks
 * the fourth colour. An empty name gives 0, which picks the first colour.
 */
fun avatarColor(name: String): Color {
    var h = 0
    for (c in name.lowercase()) h = h * 31 + c.code
    return AvatarColors[(h and 0x7fffffff) % AvatarColors.size]
}

// A solid, centred-initial profile dot.
@Composable
fun AvatarDot(name: String, size: Dp = 44.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(avatarColor(name)), contentAlignment = Alignment.Center) {
        // Leading spaces are trimmed before taking the initial, so a blank or empty name gives an
        // empty string and the dot shows "?".
        val initial = name.trim().take(1).uppercase()
        Text(
            if (initial.isEmpty()) "?" else initial,
            color = Color(0xFF1A0F09),
            fontSize = (size.value * 0.46f).sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

// A large focusable option card with a glyph, a title and a subtitle.
@Composable
internal fun ChoiceCard(
    title: String,
    sub: String,
    glyph: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The primary flag swaps the resting colours to the accent pair and the focused container to
    // the brighter orange. Ink stays the same whether or not the card is focused.
    val bg = if (primary) C.accent else C.paper3
    val ink = if (primary) C.accentInk else C.ink
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(24.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = bg,
            contentColor = ink,
            focusedContainerColor = if (primary) Color(0xFFFF7A45) else Color(0xFF433A35),
            focusedContentColor = ink,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(4.dp, C.ink), shape = RoundedCornerShape(24.dp))),
    ) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(if (primary) Color(0x26000000) else Color(0x1AFFFFFF)),
                contentAlignment = Alignment.Center,
            ) { Glyph(glyph, ink, 34.dp) }
            Spacer(Modifier.height(18.dp))
            Text(title, color = ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Text(sub, color = ink.copy(alpha = 0.78f), fontSize = 16.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// A rounded panel that fades and scales in when it appears.
@Composable
fun Sheet(width: Dp, content: @Composable () -> Unit) {
    // A soft scale+fade entrance — the card settles gently instead of popping in.
    val p = remember { Animatable(0f) }
    // Keyed on Unit, this runs once when the Sheet enters composition and moves p from 0 to 1 over
    // 320 ms.
    LaunchedEffect(Unit) { p.animateTo(1f, tween(320)) }
    // The layer reads p.value, so alpha goes from 0 to 1 while scale goes from 0.94 to 1.0;
    // halfway through, the panel is at 0.5 alpha and 0.97 scale.
    Column(
        Modifier
            .width(width)
            .graphicsLayer { alpha = p.value; scaleX = 0.94f + 0.06f * p.value; scaleY = 0.94f + 0.06f * p.value }
            .clip(RoundedCornerShape(30.dp))
            .background(C.paper2)
            .padding(36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

// Asks whether to watch alone or together with other devices.
@Composable
fun WatchChoiceDialog(model: AppModel, d: Dlg.WatchChoice) {
    val first = remember { FocusRequester() }
    // Turning off the platform default width lets Sheet's fixed width decide the dialog's size.
    Dialog(onDismissRequest = { model.dialog = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Sheet(720.dp) {
            // The trailing () invokes the composable that WatchChoiceDialogContent returns, inside
            // the Sheet's column.
            WatchChoiceDialogContent(d, first, model)()
        }
    }
    LaunchedEffect(Unit) {
        // The 80 ms pause gives the dialog window time to compose so the requester can attach. If
        // it still is not attached, requestFocus throws and the empty catch drops the error.
        delay(80)
        try {
            first.requestFocus()
        } catch (_: Exception) {
        }
    }
}

// A row for the invite screen — avatar/glyph on the left, name, a small
// state, and an "Invite" action on the right.
@Composable
internal fun InviteRow(
    name: String,
    sub: String,
    done: Boolean,
    everyone: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val bg = if (everyone) C.accent else C.paper3
    val ink = if (everyone) C.accentInk else C.ink
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(18.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = bg,
            contentColor = ink,
            focusedContainerColor = if (everyone) Color(0xFFFF7A45) else Color(0xFF433A35),
            focusedContentColor = if (everyone) C.accentInk else C.ink,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(3.dp, C.ink), shape = RoundedCornerShape(18.dp))),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            if (everyone) {
                Box(Modifier.size(44.dp).clip(CircleShape).background(Color(0x26000000)), contentAlignment = Alignment.Center) {
                    Glyph("group", C.accentInk, 26.dp)
                }
            } else {
                AvatarDot(name, 44.dp)
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(name, fontSize = 22.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                if (sub.isNotEmpty()) {
                    Text(sub, color = (if (everyone) C.accentInk else C.muted).copy(alpha = 0.85f), fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            Text(if (done) "Invited ✓" else "Invite", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

// Lists the other devices and lets the user invite them.
@Composable
fun InviteDialog(model: AppModel) {
    val info = model.info
    val first = remember { FocusRequester() }
    // The MutableState object itself is kept, not just the delegate below, so the content receives
    // the same state that the load fills in. The load maps each device to its profile name, or its
    // device name if there is no profile. The device name becomes the second line only when a
    // profile name is shown, so it never appears twice.
    val devicesState = remember { mutableStateOf(emptyList<Triple<String, String, String>>()) }
    var devices by devicesState
    val sent = remember { mutableStateOf(emptySet<String>()) }
    val scope = rememberCoroutineScope()
    // Each device as (id, display name, secondary line).
    LaunchedEffect(Unit) {
        // Any failure gives an empty list, which leaves only Done (and the party code, in a room).
        devices = try {
            (Engine.call("devices") as? JSONArray).objects().map { o ->
                Triple(
                    o.str("id"),
                    o.str("profile").ifEmpty { o.str("device") },
                    if (o.str("profile").isNotEmpty()) o.str("device") else "",
                )
            }
        } catch (e: Exception) {
            // The catch covers both the engine call and the JSON mapping, so any thrown error
            // leaves the list empty rather than closing the dialog.
            emptyList()
        }
    }
    Dialog(onDismissRequest = { model.dialog = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Sheet(680.dp) {
            // The scope comes from rememberCoroutineScope, so anything the content launches with
            // it is cancelled when this dialog leaves composition.
            InviteDialogContent(first, info, devicesState, sent, scope, model)
        }
    }
    // Focus is retried whenever the list size changes: the requester is on Done while the list is
    // empty and moves to the invite-all row once devices are in.
    LaunchedEffect(devices.size) {
        // The key changes from 0 to the loaded count once the list arrives, which reruns the focus
        // request. If the load yields an empty list, the size stays 0 and this does not run again.
        delay(80)
        try {
            first.requestFocus()
        } catch (_: Exception) {
        }
    }
}

// Confirms removing an item from the continue-watching row.
@Composable
fun RemoveContinueDialog(model: AppModel, item: CwItem) {
    // Focus starts on Keep, so the first press after the dialog opens leaves the item in the row.
    val keep = remember { FocusRequester() }
    Dialog(onDismissRequest = { model.dialog = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Sheet(560.dp) {
            Text("Remove from Continue Watching?", color = C.ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            Text(item.name, color = C.muted, fontSize = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Both cards use the "person" glyph, and only Remove is styled as primary.
                ChoiceCard("Keep", "Leave it in the row", "person", false, Modifier.weight(1f).focusRequester(keep)) {
                    model.dialog = null
                }
                ChoiceCard("Remove", "Take it off the row", "person", true, Modifier.weight(1f)) {
                    model.dialog = null
                    // The dialog is cleared first, then model.forgetContinue receives the item
                    // this dialog was opened with.
                    model.forgetContinue(item)
                }
            }
        }
    }
    LaunchedEffect(Unit) {
        delay(80)
        try {
            keep.requestFocus()
        } catch (_: Exception) {
        }
    }
}

// Checks for a newer build, downloads it and hands it to the installer.
@Composable
fun UpdateDialog(model: AppModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The installed name and code are read once per dialog through remember, not on every
    // recomposition.
    val installed = remember { Updater.installedName(ctx) }
    val code = remember { Updater.installedCode(ctx) }
    val stateDelegate = remember { mutableStateOf("checking") }
    var state by stateDelegate
    val progress = remember { mutableStateOf(0f) }
    val errorDelegate = remember { mutableStateOf("") }
    var error by errorDelegate
    val file = remember { mutableStateOf<File?>(null) }
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // There are three outcomes. A null result shows the error state. A higher code is stored
        // in model.update and shows as available. An equal or lower code clears model.update and
        // shows as up to date. For example, with installed code 41, a server code of 42 is
        // available and 41 is up to date.
        val info = Updater.latest()
        if (info == null) {
            error = "Couldn't reach the server. Check your connection."
            state = "error"
        } else if (info.code > code) {
            model.update = info
            state = "available"
        } else {
            model.update = null
            state = "uptodate"
        }
    }
    // This is keyed on state because each state attaches the requester to its own primary button;
    // while downloading there is none, and the failed request is ignored.
    LaunchedEffect(state) {
        // This works like the other dialogs' focus step, but reruns on each change of state,
        // because the requester moves to a different button in each state.
        delay(80)
        try {
            first.requestFocus()
        } catch (_: Exception) {
        }
    }

    Dialog(onDismissRequest = { model.dialog = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Sheet(620.dp) {
            // The state holders are passed as MutableState objects, so the returned content can
            // read and change the same values this function created; the final () invokes that
            // content.
            UpdateDialogContent(installed, model, first, stateDelegate, scope, progress, ctx, file, errorDelegate, code)()
        }
    }
}
