/*
 * Runs one inviteAll engine call on the given scope and, on success, stores the listed device ids
 * as the sent set, while any exception leaves that set unchanged.
 */
package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.calrorix.tv.Engine

internal class InviteAllClick(
    private val scope: CoroutineScope,
    private val devices: MutableState<List<Triple<String, String, String>>>,
    private val sent: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Once the invite succeeds, mark every listed device as sent.
        scope.launch {
            try {
                Engine.call("inviteAll")
            } catch (_: Exception) {
                return@launch
            }
            // Replaces the whole set with the first element of each triple, read after the call
            // returns.
            sent.value = devices.value.map { (id, _, _) -> id }.toSet()
        }
    }
}
