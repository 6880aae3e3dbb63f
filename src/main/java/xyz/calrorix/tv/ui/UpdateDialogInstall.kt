package xyz.calrorix.tv.ui

import xyz.calrorix.tv.Updater

internal class UpdateDialogInstall(
    private val fileState: androidx.compose.runtime.MutableState<java.io.File?>,
    private val ctx: android.content.Context
) : () -> Unit {
    override fun invoke() {
        // Does nothing while the file state is still null.
        fileState.value?.let { Updater.install(ctx, it) }
    }
}
