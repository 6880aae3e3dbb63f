/*
 * Runs an update check as a callback: it sets the shared state to "checking", then in a coroutine
 * asks Updater.latest and moves the state to "error", "available" or "uptodate".
 */
package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.calrorix.tv.Updater

internal class UpdateDialogCheck(
    private val scope: CoroutineScope,
    private val state: MutableState<String>,
    private val code: Int,
    private val model: AppModel,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        state.value = "checking"
        scope.launch {
            val info = Updater.latest()
            when {
                info == null -> {
                    error.value = "Couldn't reach the server."
                    state.value = "error"
                }
                // Only a strictly higher code counts, so an equal code, such as 12 against 12,
                // ends in "uptodate".
                info.code > code -> {model.update = info; state.value = "available"}
                else -> state.value = "uptodate"
            }
        }
    }
}
