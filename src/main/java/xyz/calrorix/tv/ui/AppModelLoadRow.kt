/*
 * Fetches one row's page and keeps up to thirty items with distinct ids, dropping those with no id
 * or named Untitled; marks the row failed on an empty result or error.
 */
package xyz.calrorix.tv.ui

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import org.json.JSONObject

import xyz.calrorix.tv.Engine
import xyz.calrorix.tv.objects

/** Load one row's titles from the engine while holding a permit from the gate. */
internal suspend fun runLoadRow(gate: Semaphore, rd: RowData) {
    // The gate's permits limit how many rows fetch at once.
    gate.withPermit {
        try {
            val page = Engine.getJson(rd.row.url) as? JSONObject
            // A missing or non-https logo becomes an empty string.
            rd.logo.value = page?.optString("logo", "")?.takeIf { it.startsWith("https://") }.orEmpty()
            val metas = page?.optJSONArray("metas").objects().map { parseMeta(it, rd.row.type) }
                .filter { it.id.isNotEmpty() && it.name != "Untitled" }
                .distinctBy { it.id }.take(30)
            rd.items.value = metas
            if (metas.isEmpty()) rd.failed.value = true
        } catch (_: Exception) {
            rd.failed.value = true
        }
    }
}
