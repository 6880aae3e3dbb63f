package xyz.calrorix.tv.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import kotlin.math.abs

/** Scrolls so the focused item sits at the fraction [pin] of the container;
 *  distances under 3px are ignored. */
@OptIn(ExperimentalFoundationApi::class)
internal class PinnedSpec(
    private val pin: Float,
    override val scrollAnimationSpec: AnimationSpec<Float>,
) : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // Positive d scrolls forward. For example, pin 0.3, container 1000 and offset 500 give d =
        // 200.
        val d = offset - containerSize * pin
        // Moves under 3px are skipped, so a nearly pinned item never triggers tiny scrolls.
        return if (abs(d) < 3f) 0f else d
    }
}
