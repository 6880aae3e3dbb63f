package xyz.calrorix.tv.ui

import xyz.calrorix.tv.Engine

// "resume" bridge call; errors are ignored
internal suspend fun resumeCall() {
    // A cancelled caller's CancellationException is swallowed here like any other error.
    try {
        Engine.call("resume")
    } catch (_: Exception) {
    }
}
