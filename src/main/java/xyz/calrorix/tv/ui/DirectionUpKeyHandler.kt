/*
 * Consumes a key-down of the up arrow: it sets inRows to false and launches a coroutine that
 * focuses firstFocus. Every other event returns false so it is handled elsewhere.
 */
package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DirectionUpKeyHandler(
    private val inRows: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val firstFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionUp) {
            inRows.value = false
            // The focus request runs as a coroutine in scope, so it happens after this handler has
            // returned true, not during key dispatch.
            scope.launch(
                block = FocusAfterDelay(firstFocus = firstFocus),
            )
            return true
        }
        return false
    }
}
