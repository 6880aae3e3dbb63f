package xyz.calrorix.tv.ui

import org.json.JSONObject

import xyz.calrorix.tv.Engine

/** Drop an item from Continue watching on the engine and locally. */
internal suspend fun AppModel.runForgetContinue(item: CwItem) {
    try { Engine.call("forgetContinue", JSONObject().put("k", item.key)) } catch (_: Exception) {}
    // Removed locally by key even if the engine call failed.
    continueItems = continueItems.filter { it.key != item.key }
    say("Removed from Continue watching")
}
