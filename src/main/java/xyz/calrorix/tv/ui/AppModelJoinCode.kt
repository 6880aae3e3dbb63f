/*
 * Joins a party by code, passing done null on success or an error message.
 */
package xyz.calrorix.tv.ui

import org.json.JSONObject

import xyz.calrorix.tv.Engine

internal suspend fun AppModel.runJoinCode(code: String, done: (String?) -> Unit) {
    try {
        val r = Engine.call("joinCode", JSONObject().put("code", code), 15000) as? JSONObject
        // Success closes the dialog; empty or missing messages use the default text.
        if (r?.optBoolean("ok") == true) { dialog = null; home(); done(null) }
        else done(r?.optString("message")?.ifEmpty { "Couldn’t join that party." } ?: "Couldn’t join that party.")
    } catch (e: Exception) {
        done(e.message ?: "Couldn’t join that party.")
    }
}
