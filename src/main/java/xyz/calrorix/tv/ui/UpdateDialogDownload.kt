package xyz.calrorix.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards every state holder to AppModel.startUpdate, so status, progress, the downloaded
 * file and error text are written into these holders.
 */
private class UpdateDialogDownload(
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val state: MutableState<String>,
    private val progress: MutableState<Float>,
    private val ctx: Context,
    private val file: MutableState<File?>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        model.startUpdate(scope, state, progress, ctx, file, error)
    }
}
