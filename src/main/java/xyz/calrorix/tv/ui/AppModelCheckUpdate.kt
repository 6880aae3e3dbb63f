/*
 * Checks for a newer app build and keeps it in update only if its code is higher.
 */
package xyz.calrorix.tv.ui

import xyz.calrorix.tv.Updater

internal suspend fun AppModel.runCheckUpdate(force: Boolean, installed: Int) {
    // Unforced checks run at most once per twenty minutes.
    if (!force && System.currentTimeMillis() - lastUpdateCheck < 20 * 60_000L) return
    lastUpdateCheck = System.currentTimeMillis()
    val latest = Updater.latest() ?: return
    update = if (latest.code > installed) latest else null
}
