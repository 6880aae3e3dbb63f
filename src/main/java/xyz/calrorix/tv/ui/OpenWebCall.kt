/*
 * Asks the engine bridge to open the named web screen and discards any exception the call throws.
 */
package xyz.calrorix.tv.ui

import org.json.JSONObject
import xyz.calrorix.tv.Engine

// "openWeb" — fire-and-forget; errors are ignored
internal suspend fun openWebCall(screen: String) {
    try {
        Engine.call("openWeb", JSONObject().put("screen", screen))
    } catch (_: Exception) {
    }
}
