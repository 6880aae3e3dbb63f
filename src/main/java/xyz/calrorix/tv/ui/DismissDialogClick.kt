/*
 * Closes the open dialog by clearing the model's dialog field.
 */
package xyz.calrorix.tv.ui

internal class DismissDialogClick(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        model.dialog = null
    }
}
