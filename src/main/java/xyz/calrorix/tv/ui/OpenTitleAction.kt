/*
 * Click action that sends the model to the title screen built from meta.
 */
package xyz.calrorix.tv.ui

internal class OpenTitleAction(
    private val model: AppModel,
    private val meta: Meta,
) : () -> Unit {
    override fun invoke() {
        model.go(
            Screen.Title(meta),
        )
    }
}
