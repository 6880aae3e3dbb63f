package xyz.calrorix.tv.ui

/** Opens the addons page. */
internal class OpenAddonsAction(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        // The addons page is selected by the "addons" name passed to openWeb.
        model.openWeb("addons")
    }
}
