package xyz.calrorix.tv.stub

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Waits in real time (the page answers on its own threads) until [done] holds, moving the
 * Compose clock and the main looper's clock on with real time, as on a device, so that a time-out
 * or a debounce takes as long as it says; after [timeoutMs] it fails, unless [done] never can
 * (then it is a pause).
 */
fun ComposeTestRule.await(timeoutMs: Long = 10_000, done: () -> Boolean) {
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + timeoutMs
    var last = System.currentTimeMillis()
    while (true) {
        val now = System.currentTimeMillis()
        if (now > last) {
            runOnIdle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)) }
            mainClock.advanceTimeBy(now - last)
            last = now
        }
        waitForIdle()
        if (done()) return
        if (now > end) {
            check(timeoutMs < 1000) { "still waiting after $timeoutMs ms" }
            return
        }
        Thread.sleep(20)
    }
}
