package xyz.calrorix.tv.ui

/** Closes the join dialog. */
internal class JoinCodeDismiss(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        // Setting the dialog to null is how this dialog closes.
        model.dialog = null
    }
}
