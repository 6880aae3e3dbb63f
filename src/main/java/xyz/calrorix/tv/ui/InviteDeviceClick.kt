package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import xyz.calrorix.tv.Engine

internal class InviteDeviceClick(
    private val scope: CoroutineScope,
    private val id: String,
    private val sent: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                Engine.call("inviteDevice", JSONObject().put("id", id))
            } catch (_: Exception) {
                // If the call throws, the device stays unmarked and can be invited again.
                return@launch
            }
            // Mark this device as sent.
            // This adds to the existing set, so earlier ids stay. A repeated id leaves the set
            // unchanged.
            sent.value = sent.value + id
        }
    }
}
