package xyz.calrorix.tv.ui

/**
 * Forwards every state holder to AppModel.startUpdate, so status, progress, the downloaded
 * file and error text are written into these holders.
 */
private class UpdateDialogDownload(
    private val model: AppModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val state: androidx.compose.runtime.MutableState<String>,
    private val progress: androidx.compose.runtime.MutableState<Float>,
    private val ctx: android.content.Context,
    private val file: androidx.compose.runtime.MutableState<java.io.File?>,
    private val error: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        model.startUpdate(scope, state, progress, ctx, file, error)
    }
}
