/*
 * Closes the dialog from the download step by clearing model.dialog.
 */
package xyz.calrorix.tv.ui

private class UpdateDialogDismissDownload(
    private val model: AppModel
) : () -> Unit {
    override fun invoke() {
        model.dialog = null
    }
}
