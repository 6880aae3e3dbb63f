package xyz.calrorix.tv.stub

import androidx.compose.ui.test.junit4.ComposeTestRule

/**
 * Waits in real time (the page answers on its own threads) until [done] holds, letting the main
 * looper and Compose run in between; after [timeoutMs] it fails, unless [done] never can (a pause).
 */
fun ComposeTestRule.await(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (done()) return
        if (System.currentTimeMillis() > end) {
            check(timeoutMs < 1000) { "still waiting after $timeoutMs ms" }
            return
        }
        Thread.sleep(40)
    }
}
