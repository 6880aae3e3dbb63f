/*
 * Switches the engine profile, ignoring failures, then reloads info, home and rows.
 */
package xyz.calrorix.tv.ui

import org.json.JSONObject

import xyz.calrorix.tv.Engine

internal suspend fun AppModel.runChooseProfile(p: Profile) {
    try { Engine.call("chooseProfile", JSONObject().put("id", p.id)) } catch (_: Exception) {}
    refreshInfo().join(); home(); loadRows()
}
