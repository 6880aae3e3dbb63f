/*
 * Callback that sends the watch-choice payload with the flag set to false.
 */
package xyz.calrorix.tv.ui

internal class WatchAloneAction(
    private val model: AppModel,
    private val d: Dlg.WatchChoice
) : () -> Unit {
    override fun invoke() {
        model.send(d.payload, false)
    }
}
