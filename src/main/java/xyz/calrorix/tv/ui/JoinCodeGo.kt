/*
 * Calls joinCodeDialogGo with the model and the shared code, error and busy states, and unlike
 * JoinCodeSubmit it skips the busy check.
 */
package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState

/** Join submit handler. */
internal class JoinCodeGo(
    private val model: AppModel,
    private val code: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        joinCodeDialogGo(model, code, error, busy)
    }
}
