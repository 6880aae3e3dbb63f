package xyz.calrorix.tv.ui

internal class WatchTogetherAction(
    private val model: AppModel,
    private val d: Dlg.WatchChoice
) : () -> Unit {
    /**
     * Same payload as WatchAloneAction; only the flag differs, here true.
     */
    override fun invoke() {
        model.send(d.payload, true)
    }
}
