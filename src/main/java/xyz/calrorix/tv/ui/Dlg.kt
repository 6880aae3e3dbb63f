/*
 * Closed set of dialog kinds: four carry no data, and two carry the label, payload or item they
 * act on.
 */
package xyz.calrorix.tv.ui

import org.json.JSONObject

sealed class Dlg {
    object JoinCode : Dlg()
    object Together : Dlg()
    object Invite : Dlg()
    object Update : Dlg()
    data class WatchChoice(val label: String, val payload: JSONObject) : Dlg()
    data class RemoveContinue(val item: CwItem) : Dlg()
}
