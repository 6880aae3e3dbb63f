/*
 * Closes the dialog from the install step by clearing model.dialog.
 */
package xyz.calrorix.tv.ui

private class UpdateDialogDismissInstall(
    private val model: AppModel
) : () -> Unit {
    override fun invoke() {
        model.dialog = null
    }
}
