/*
 * Progress listener that copies each reported value into the shared Compose state.
 */
package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState

internal class UpdateDialogProgress(
    private val progress: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        progress.value = f
    }
}
