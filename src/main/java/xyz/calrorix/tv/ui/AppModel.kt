package xyz.calrorix.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import xyz.calrorix.tv.DeviceCaps
import xyz.calrorix.tv.Engine
import xyz.calrorix.tv.StreamProbe
import xyz.calrorix.tv.Updater
import xyz.calrorix.tv.objects
import xyz.calrorix.tv.str

/**
 * Observable UI state and the actions that drive the [Engine].
 */
class AppModel(private val scope: CoroutineScope) {
    var info by mutableStateOf(AppInfo())
    var rows by mutableStateOf<List<RowData>>(emptyList())
    // Items for the Home "Continue watching" row.
    var continueItems by mutableStateOf<List<CwItem>>(emptyList())
    var rowsLoading by mutableStateOf(true)
    val stack = mutableStateListOf<Screen>(Screen.Home)
    var dialog by mutableStateOf<Dlg?>(null)
    var toast by mutableStateOf<String?>(null)
    private var toastJob: Job? = null
    // Last focused Home row and poster, kept outside composition.
    var homeLastRow = ""
    var homeLastPoster = ""
    var update by mutableStateOf<Updater.Info?>(null)
    internal var lastUpdateCheck = 0L

    // Probe results keyed by stream URL.
    val probes = mutableStateMapOf<String, StreamProbe.Result>()

    /**
     * Never empty, because back and home always leave at least one screen.
     */
    val screen: Screen get() = stack.last()

    fun checkUpdate(installed: Int, force: Boolean = false) = scope.launch { runCheckUpdate(force, installed) }

    fun say(msg: String) {
        toast = msg
        // Cancelling the earlier timer keeps it from clearing this newer toast early.
        toastJob?.cancel()
        toastJob = scope.launch { delay(3500); toast = null }
    }

    fun refreshInfo() = scope.launch {
        try {
            val s = Engine.call("state") as? JSONObject ?: return@launch
            info = parseInfo(s)
        } catch (_: Exception) {}
    }

    fun loadContinue() = scope.launch {
        continueItems = try {
            (Engine.call("continueRow") as? JSONArray).objects().map {
                CwItem(
                    it.str("k"), it.str("id"), it.str("t"), it.str("sh"), it.str("n"),
                    it.str("a"), it.optInt("p"), it.optInt("d"), it.optInt("next") == 1,
                )
            }.filter { it.key.isNotEmpty() && it.id.isNotEmpty() }
        } catch (_: Exception) {
            // On failure the previous list is kept rather than emptied.
            continueItems
        }
    }

    fun forgetContinue(item: CwItem) = scope.launch { runForgetContinue(item) }

    fun resume(item: CwItem) = scope.launch {
        say("Finding your stream…")
        try {
            val r = Engine.call("resolveResume", JSONObject().put("k", item.key), 45000)
                as? JSONObject ?: return@launch
            val payload = r.optJSONObject("payload") ?: return@launch
            // Clears the searching toast before start, which may open a dialog.
            toast = null
            start(r.str("label").ifEmpty { item.name }, payload)
        } catch (e: Exception) { say(e.message ?: "Couldn’t resume that") }
    }

    /** Home rows: load the catalog list, then fill each row in parallel. */
    fun loadRows() = scope.launch {
        // Runs concurrently and is not awaited by this launch.
        loadContinue()
        rowsLoading = true
        val catalogs = try {
            // Distinct so no two rows share a key.
            (Engine.call("rows") as? JSONArray).objects().map {
                Row(it.str("key"), it.str("title"), it.str("type"), it.str("url"))
            }.distinctBy { it.key }
        } catch (_: Exception) { emptyList() }
        // Rows are published empty first so they appear while their items load.
        rows = catalogs.map { RowData(it) }
        rowsLoading = false
        // At most four rows fill at once.
        val pending = Semaphore(4)
        // Children of this launch, so cancelling it cancels every row fill.
        rows.map { data ->
            async { runLoadRow(pending, data) }
        }.awaitAll()
    }

    fun go(s: Screen) { stack.add(s) }

    fun back(): Boolean {
        // An open dialog is closed before any screen is popped.
        if (dialog != null) { dialog = null; return true }
        // Returns false at the root so the caller can handle a back press there.
        return if (stack.size > 1) { stack.removeAt(stack.size - 1); true } else false
    }

    /**
     * Pops to the bottom screen, which is the Home it starts with.
     */
    fun home() { while (stack.size > 1) stack.removeAt(stack.size - 1) }

    // ---- stream engine ----------------------------------------------------------------------

    suspend fun meta(m: Meta): Meta {
        return try {
            val j = Engine.call("meta", JSONObject().put("type", m.type).put("id", m.id)) as? JSONObject
                ?: return m
            // Any failure or unparsable reply returns the input unchanged.
            parseMeta(j, m.type) ?: m
        } catch (_: Exception) { m }
    }

    suspend fun streams(type: String, id: String, key: String = ""): List<Stream> {
        val all = (Engine.call("streams", JSONObject().put("type", type).put("id", id).put("key", key),
            45000) as? JSONArray).objects().map {
            Stream(
                it.str("url"), it.str("addon"), it.str("name"), it.str("title"), it.str("quality"),
                it.str("filename"), it.str("logo"), it.optDouble("bitrate", 0.0),
                it.optInt("match", 0), it.str("matchWhy"), it.optBoolean("matchExact"),
            )
        }
        // Flag up to two exact matches that share the top score, when that score is 14 or more.
        val best = all.filter { it.matchExact }.maxOfOrNull { it.match } ?: 0
        var kept = 0
        return all.map { stream ->
            if (stream.matchExact && best >= 14 && stream.match == best && kept < 2) {
                kept++
                stream.copy(usual = true)
            } else {
                stream
            }
        }
    }

    /** Probe candidates and merge the grades in place. */
    suspend fun probe(list: List<Stream>, max: Int = 14, budgetMs: Long = 4500) {
        // Targets are ranked with whatever probes already hold, so earlier results decide which
        // streams get probed again.
        val targets = rank(list).take(max).map { it.url to it.bitrate }
        // When the budget runs out the collection is cancelled. Results stored before that stay in
        // probes.
        withTimeoutOrNull(budgetMs) {
            probeTop(targets)
        }
    }

    /** Probe grade as a sort score; a stream not probed yet sits between OK and BAD. */
    fun gradeScore(s: Stream) = when (probes[s.url]?.grade) {
        null -> 1
        StreamProbe.Grade.GOOD -> 3
        StreamProbe.Grade.OK -> 2
        StreamProbe.Grade.BAD -> 0
        StreamProbe.Grade.FAILED -> -1
    }

    suspend fun search(q: String): List<Meta> =
        (Engine.call("search", JSONObject().put("q", q)) as? JSONArray).objects()
            .map { parseMeta(it) }.distinctBy { it.id }

    /** Play one stream; unless keepAttempt is set, it becomes the only candidate for retries. */
    fun playStream(s: Stream, label: String, type: String, contentId: String, art: String,
                   show: String = "", keepAttempt: Boolean = false) {
        // A single-item list leaves onPlayFailed no next candidate to move to.
        if (!keepAttempt) attempt = Attempt(listOf(s), 0, label, type, contentId, art, show)
        val payload = payloadFor(s, label, type, contentId, art, show)
        start(label, payload)
    }

    // ---- start playback: local launch + optional together room -------------------------------

    /** Plays straight into an open room; otherwise asks how to watch. */
    fun start(label: String, payload: JSONObject) = scope.launch {
        // The room state must be current before choosing between direct play and the dialog.
        refreshInfo().join()
        if (info.inRoom) send(payload, together = false)
        else dialog = Dlg.WatchChoice(label, payload)
    }

    /** Order: device fit, probe grade, exact match, probe speed, then fit score. */
    fun rank(list: List<Stream>): List<Stream> {
        val fit = list.associateWith { DeviceCaps.fit("${it.name} ${it.title} ${it.filename}") }
        val score = HeightScore(fit)
        return list.sortedWith(
            compareByDescending<Stream> { fit.getValue(it).ok }
                .thenByDescending { gradeScore(it) }
                .thenByDescending { it.matchExact }
                .thenByDescending { -(probes[it.url]?.ms ?: Int.MAX_VALUE) }
                .thenByDescending { score(it) },
        )
    }

    /** Order: device fit, probe grade, fastest successful probe, then bitrate. */
    fun byLatency(list: List<Stream>): List<Stream> {
        val ok = list.associateWith { DeviceCaps.fit("${it.name} ${it.title} ${it.filename}").ok }
        return list.sortedWith(
            compareByDescending<Stream> { ok.getValue(it) }
                .thenByDescending { gradeScore(it) }
                .thenBy { byLatencyMs(it) }
                .thenByDescending { it.bitrate },
        )
    }

    /** Time to first byte of a probe that didn't fail; streams not probed (or failed) sort last. */
    fun byLatencyMs(s: Stream) =
        probes[s.url]?.takeIf { it.grade != StreamProbe.Grade.FAILED }?.ms ?: Int.MAX_VALUE

    fun fits(s: Stream) = DeviceCaps.fit("${s.name} ${s.title} ${s.filename}")

    /** Rank the candidates and play the first, keeping the rest for retries. */
    fun playBest(list: List<Stream>, label: String, type: String, contentId: String,
                 art: String, show: String = "") {
        val ordered = rank(list)
        if (ordered.isEmpty()) return
        // Set here, so playStream must not replace it; hence keepAttempt = true.
        attempt = Attempt(ordered, 0, label, type, contentId, art, show)
        playStream(ordered[0], label, type, contentId, art, show, keepAttempt = true)
    }

    // Local playback attempt: the ranked candidates and how far retries have got.
    private class Attempt(
        val list: List<Stream>, var index: Int, val label: String, val type: String,
        val id: String, val art: String, val show: String, var tries: Int = 0,
    )
    private var attempt: Attempt? = null
    // Called when a source fails to play; moves on to the next candidate.
    fun onPlayFailed(src: String, host: Boolean) {
        val a = attempt ?: return
        // Ignores reports from a non-host, and stale reports for a stream that is no longer the
        // current candidate.
        if (!host || a.list.getOrNull(a.index)?.url != src) return
        // At most four retries, so no more than five streams are tried per attempt.
        if (a.tries >= 4 || a.index + 1 >= a.list.size) return
        a.index += 1; a.tries += 1
        say("That stream didn’t play. Trying another…")
        // Retries go straight to "play" and skip start, so no watch dialog reappears.
        val payload = payloadFor(a.list[a.index], a.label, a.type, a.id, a.art, a.show)
        scope.launch {
            try {
                Engine.call("play", JSONObject().put("payload", payload))
            } catch (e: Exception) { say(e.message ?: "Couldn’t start that") }
        }
    }

    private fun payloadFor(s: Stream, label: String, type: String, contentId: String, art: String,
                           show: String): JSONObject {
        val payload = JSONObject().put("kind", "direct").put("src", s.url).put("title", label)
        payload.put("content", JSONObject().put("type", type).put("id", contentId)
            .put("filename", s.filename.ifEmpty { s.title }.take(200))
            .also { if (art.isNotEmpty()) it.put("art", art) }
            .also { if (show.isNotEmpty()) it.put("show", show) })
        return payload
    }

    var refocusTick by mutableStateOf(0)

    fun send(payload: JSONObject, together: Boolean) = scope.launch {
        dialog = null
        try {
            Engine.call("play", JSONObject().put("payload", payload))
            if (together) {
                // Give a YouTube start a moment before waiting on the room.
                if (payload.optString("kind") == "yt") delay(2500)
                awaitRoomThenInvite(payload.optString("kind") == "yt")
            }
        } catch (e: Exception) { say(e.message ?: "Couldn’t start that") }
    }

    // ---- source: paste a YouTube or video link -------------------------------------------------

    /** Start a pasted YouTube link or direct video file link. */
    fun startLink(url: String) {
        val u = url.trim()
        val payload: JSONObject
        val label: String
        // Takes the 11-character id after youtu.be/, a v= parameter, or a shorts, embed or live
        // path.
        val ym = Regex("""(?:youtu\.be/|[?&]v=|/(?:shorts|embed|live)/)([\w-]{11})""").find(u)
        if (ym != null) {
            payload = JSONObject().put("kind", "yt").put("videoId", ym.groupValues[1]).put("url", u)
            label = "YouTube video"
        } else if (Regex("""^https?://\S+\.(mp4|webm|ogg|ogv|m4v|mov|m3u8|mkv)(\?\S*)?$""",
                RegexOption.IGNORE_CASE).matches(u)) {
            payload = JSONObject().put("kind", "direct").put("src", u)
            label = "Video link"
        } else {
            say("That doesn’t look like a YouTube link or a video file link."); return
        }
        // Leaves the link screen first so playback or the dialog appears over Home.
        if (screen is Screen.Link) home()
        start(label, payload)
    }

    // ---- together rooms -----------------------------------------------------------------------

    fun joinCode(code: String, done: (String?) -> Unit) = scope.launch { runJoinCode(code, done) }

    fun together() = scope.launch {
        try {
            Engine.call("together")
            awaitRoomThenInvite()
        } catch (e: Exception) { say(e.message ?: "Couldn’t start a room") }
    }

    private suspend fun awaitRoomThenInvite(overWeb: Boolean = false) {
        // Each pass waits 250 ms plus the refresh time. If no invite code shows up, it gives up
        // without a message.
        repeat(20) { // ~5s for a pending room's code to arrive
            refreshInfo().join()
            if (info.inRoom && info.invite.isNotEmpty()) {
                if (overWeb) openWeb("invite") else dialog = Dlg.Invite
                return
            }
            delay(250)
        }
    }

    fun resume() = scope.launch {
        try {
            Engine.call("resume")
        } catch (_: Exception) {}
    }

    /** Asks the engine to open its web page for the given screen. */
    fun openWeb(screen: String) = scope.launch {
        try {
            Engine.call("openWeb", JSONObject().put("screen", screen))
        } catch (_: Exception) {}
    }

    // ---- profiles -----------------------------------------------------------------------------

    fun chooseProfile(p: Profile) = scope.launch { runChooseProfile(p) }

    // ---- updates ------------------------------------------------------------------------------

    /**
     * Downloads the update into the dialog's holders, then hands it to the installer, or asks for
     * the install permission first; the file is kept so a retry needn't download again.
     */
    fun startUpdate(scope: CoroutineScope, state: MutableState<String>, progress: MutableState<Float>,
                    ctx: Context, file: MutableState<File?>, error: MutableState<String>) {
        // Does nothing unless a newer build was found.
        val info = update ?: return
        state.value = "downloading"
        progress.value = 0f
        scope.launch {
            try {
                file.value = Updater.download(ctx, info, UpdateDialogProgress(progress))
                if (Updater.canInstall(ctx)) {
                    state.value = "ready"
                    Updater.install(ctx, file.value!!)
                } else {
                    state.value = "permission"
                }
            } catch (e: Exception) {
                error.value = e.message ?: "The download failed."
                state.value = "error"
            }
        }
    }
}
