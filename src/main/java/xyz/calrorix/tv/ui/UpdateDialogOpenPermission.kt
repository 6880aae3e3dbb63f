package xyz.calrorix.tv.ui

import xyz.calrorix.tv.Updater

/**
 * Delegates to Updater.openInstallPermission; it changes no dialog state itself.
 */
internal class UpdateDialogOpenPermission(
    private val ctx: android.content.Context
) : () -> Unit {
    override fun invoke() {
        Updater.openInstallPermission(ctx)
    }
}
