/*
 * Callback that forwards the context to Updater.openInstallPermission and does nothing else.
 */
package xyz.calrorix.tv.ui

import android.content.Context
import xyz.calrorix.tv.Updater

internal class UpdateDialogOpenPermission(
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        Updater.openInstallPermission(ctx)
    }
}
