package xyz.calrorix.tv.ui

import org.json.JSONObject
import xyz.calrorix.tv.Engine

// "play" bridge call with the payload forwarded verbatim; errors are ignored
internal suspend fun playFailedCall(payload: JSONObject) {
    // Catching Exception also swallows coroutine CancellationException, so cancellation doesn't
    // propagate here.
    try {
        Engine.call("play", JSONObject().put("payload", payload))
    } catch (_: Exception) {
    }
}
