package xyz.calrorix.tv.ui

import xyz.calrorix.tv.Updater

internal class UpdateDialogRetryInstall(
    private val ctx: android.content.Context,
    private val fileState: androidx.compose.runtime.MutableState<java.io.File?>,
    private val state: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Retries only when installing is now allowed and a file exists; otherwise the press does
        // nothing.
        if (Updater.canInstall(ctx) && fileState.value != null) {
            state.value = "ready"
            Updater.install(ctx, fileState.value!!)
        }
    }
}
