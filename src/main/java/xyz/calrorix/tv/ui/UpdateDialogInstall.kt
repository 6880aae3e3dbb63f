/*
 * Install callback that passes the downloaded file to Updater.install, and does nothing while the
 * file state is still null.
 */
package xyz.calrorix.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import xyz.calrorix.tv.Updater

internal class UpdateDialogInstall(
    private val fileState: MutableState<File?>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        fileState.value?.let { Updater.install(ctx, it) }
    }
}
