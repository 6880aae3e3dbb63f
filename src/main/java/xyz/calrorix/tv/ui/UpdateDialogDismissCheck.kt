/*
 * Closes the dialog from the check step by clearing model.dialog.
 */
package xyz.calrorix.tv.ui

private class UpdateDialogDismissCheck(
    private val model: AppModel
) : () -> Unit {
    override fun invoke() {
        model.dialog = null
    }
}
