package xyz.calrorix.tv.ui

import xyz.calrorix.tv.StreamProbe

// Probe the top candidates and cache each result in the model's probes by url.
internal suspend fun AppModel.probeTop(top: List<Pair<String, Double>>): List<Unit> =
    StreamProbe.probeAll(top) { url, r -> probes[url] = r }
