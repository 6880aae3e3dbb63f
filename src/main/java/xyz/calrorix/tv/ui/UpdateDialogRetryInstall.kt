/*
 * Retries the install: when Updater.canInstall passes and a downloaded file is held, the state
 * goes back to "ready" and the install runs; otherwise nothing changes.
 */
package xyz.calrorix.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import xyz.calrorix.tv.Updater

internal class UpdateDialogRetryInstall(
    private val ctx: Context,
    private val fileState: MutableState<File?>,
    private val state: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (Updater.canInstall(ctx) && fileState.value != null) {
            state.value = "ready"
            Updater.install(ctx, fileState.value!!)
        }
    }
}
