package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState

/** Submits the join code unless a request is already busy. */
internal class JoinCodeSubmit(
    private val busy: MutableState<Boolean>,
    private val model: AppModel,
    private val code: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Returns early while busy is true, so repeated presses do not submit again.
        if (busy.value) return
        joinCodeDialogGo(model, code, error, busy)
    }
}
