/*
 * Callback that closes the open dialog by clearing model.dialog.
 */
package xyz.calrorix.tv.ui

private class UpdateDialogDismiss(
    private val model: AppModel
) : () -> Unit {
    override fun invoke() {
        model.dialog = null
    }
}
