package xyz.calrorix.tv.ui

internal class UpdateDialogProgress(
    private val progress: androidx.compose.runtime.MutableState<Float>
) : (Float) -> Unit {
    /**
     * Stores each reported value as-is, with no clamping or ordering check.
     */
    override fun invoke(f: Float) {
        progress.value = f
    }
}
