/*
 * Coroutine body that waits 40 ms, then asks firstFocus for focus, and swallows any exception the
 * request throws.
 */
package xyz.calrorix.tv.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class FocusAfterDelay(
    private val firstFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(40)
        try {
            firstFocus.requestFocus()
        } catch (_: Exception) {
        }
    }
}
