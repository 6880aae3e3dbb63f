/*
 * Sends a device invite through Engine on the main scope, then shows a toast with the result and
 * redraws the invite panel if it is open.
 */
package xyz.calrorix.tv

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class RenderInviteAction(private val id: String, private val controls: PlayerControls, private val name: String) : () -> Unit {
    override fun invoke() {
        MainScope().launch {
            // The id is added to invitedIds only when the call returns without throwing.
            try { Engine.call("inviteDevice", JSONObject().put("id", id)); controls.invitedIds.add(id); controls.showToast("Invite sent to $name")
            } catch (e: Exception) { controls.showToast("Couldn't send that invite") }
            // This runs after both success and failure. It puts focus back on the same device's
            // entry, keyed "p:" plus the id.
            if (controls.panelKind == "invite") { controls.renderPanel(); controls.focusSame("p:$id") }
        }
    }
}
