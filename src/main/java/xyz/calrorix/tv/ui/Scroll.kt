/*
 * Provides Compose focus and scrolling helpers for D-pad navigation. VerticalPin and HorizontalPin
 * put a PinnedSpec into LocalBringIntoViewSpec for their content: a spring on the vertical one and
 * a fixed-length tween on the horizontal one. dpadThrottle drops held-key repeats that come in
 * sooner than a per-axis gap. restoreFocus and remembered share one RowMemory, so focus entering a
 * group goes back to the item whose key was focused last.
 */
package xyz.calrorix.tv.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

// Provides a PinnedSpec built from pin as the LocalBringIntoViewSpec for content.

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VerticalPin(pin: Float = 0.09f, content: @Composable () -> Unit) {
    // remember is keyed on pin, so the spec and its spring are only rebuilt when pin changes.
    val spec = remember(pin) { PinnedSpec(pin, spring(dampingRatio = 0.95f, stiffness = 180f)) }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HorizontalPin(pin: Float = 0.10f, durationMs: Int = 260, content: @Composable () -> Unit) {
    // The spec is rebuilt whenever pin or durationMs changes.
    val spec = remember(pin, durationMs) {
        PinnedSpec(pin, tween(durationMillis = durationMs, delayMillis = 0, easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)))
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

// Direction-aware auto-repeat throttle. Only repeated key-downs are gated, so single taps
// pass through. Left/Right use the horizontal gate; Up/Down use the vertical gate.
fun Modifier.dpadThrottle(horizontalGateMs: Long = 95, verticalGateMs: Long = 170): Modifier = composed {
    // One timestamp serves all four directions, so a repeat right after switching axis is timed
    // from the last event that passed on either axis.
    val lastMs = remember { mutableLongStateOf(0L) }
    onPreviewKeyEvent { ev ->
        val native = ev.nativeKeyEvent
        // Returning false lets the event carry on, so key-ups and other keys are never blocked.
        if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        val gate = when (ev.key) {
            Key.DirectionLeft, Key.DirectionRight -> horizontalGateMs
            Key.DirectionUp, Key.DirectionDown -> verticalGateMs
            else -> return@onPreviewKeyEvent false
        }
        val t = native.eventTime
        // With the 95 ms gate and repeats every 50 ms: the press at 0 sets lastMs to 0, the repeat
        // at 50 is eaten, and the repeat at 100 passes and sets lastMs to 100.
        if (native.repeatCount > 0) {
            val elapsed = t - lastMs.longValue
            if (elapsed < gate) true else { lastMs.longValue = t; false }
        } else {
            // A first press always passes and restarts the gap timing.
            lastMs.longValue = t
            false
        }
    }
}

// Land on the last-focused item, falling back to the default focus target.
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.restoreFocus(mem: RowMemory): Modifier = focusProperties {
    // If no item has been remembered, or its key has no entry in requesters, entry falls back to
    // the default focus target.
    enter = { mem.last?.let(mem.requesters::get) ?: FocusRequester.Default }
}

// Remember an item as the destination once it gains focus.
fun Modifier.remembered(mem: RowMemory, key: Any): Modifier =
    focusRequester(mem.requester(key)).onFocusChanged {
        // Losing focus leaves last as it is, so it still names the last item that was focused.
        if (it.isFocused) mem.last = key
    }
