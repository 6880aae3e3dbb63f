package xyz.calrorix.tv.stub

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Waits in real time (the page answers on its own threads) until [done] holds, moving the
 * Compose clock and the main looper's clock on with real time, as on a device, so that a time-out
 * or a debounce takes as long as it says; after [timeoutMs] it fails.
 */
fun ComposeTestRule.await(timeoutMs: Long = 10_000, done: () -> Boolean) = waitReal(timeoutMs, true, done)

/** Lets [ms] of real time pass, with the clocks moving on. */
fun ComposeTestRule.pause(ms: Long) = waitReal(ms, false) { false }

private fun ComposeTestRule.waitReal(timeoutMs: Long, fail: Boolean, done: () -> Boolean) {
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + timeoutMs
    var last = System.currentTimeMillis()
    while (true) {
        // At least a frame each time round, so what was just changed is drawn before it is checked.
        val now = System.currentTimeMillis()
        val step = maxOf(now - last, 16)
        runOnIdle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)) }
        mainClock.advanceTimeBy(step)
        last = now
        waitForIdle()
        if (done()) {
            // One more frame, so what the condition saw is also drawn (and its handlers are set).
            mainClock.advanceTimeByFrame()
            waitForIdle()
            return
        }
        if (now > end) {
            check(!fail) { "still waiting after $timeoutMs ms" }
            return
        }
        Thread.sleep(20)
    }
}
