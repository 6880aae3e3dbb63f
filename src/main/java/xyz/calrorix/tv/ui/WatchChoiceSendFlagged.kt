package xyz.calrorix.tv.ui

private class WatchChoiceSendFlagged(
    private val model: AppModel,
    private val d: Dlg.WatchChoice
) : () -> Unit {
    /**
     * Same payload as WatchChoiceSend; only the flag differs, here true.
     */
    override fun invoke() {
        model.send(d.payload, true)
    }
}
