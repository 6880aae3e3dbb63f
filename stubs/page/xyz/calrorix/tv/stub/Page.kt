// Stand-in for the page's engine (see PageWebView): a small data set with real state (profiles,
// continue watching, rooms with codes, devices, invites), the answers to every tvEngine.call
// that the app makes, the page's events, and the player events it is sent.
package xyz.calrorix.tv.stub

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import xyz.calrorix.tv.NativeBridge

object Page {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "page").apply { isDaemon = true } }
    private var bridge: NativeBridge? = null
    private val callRe = Regex("""^tvEngine\.call\((\d+), ("(?:[^"\\]|\\.)*"), (.*)\)$""", RegexOption.DOT_MATCHES_ALL)
    private val playerRe = Regex("""^tvEngine\.onPlayer\((.*)\)$""", RegexOption.DOT_MATCHES_ALL)

    /** Every call the page got (method and arguments), the player events, the pages opened. */
    val calls = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val playerEvents = CopyOnWriteArrayList<JSONObject>()
    val webScreens = CopyOnWriteArrayList<String>()
    /** When set, each call fails with this message (the engine's error path). */
    @Volatile var failWith: String? = null
    /** When set, calls whose arguments hold this text answer late, once it is unset (a slow page). */
    @Volatile var slow: String? = null

    // ---- state -----------------------------------------------------------------------------
    private val profiles = listOf("p1" to "Ana", "p2" to "Ben")
    private var profileId = "p1"
    private var continueItems = mutableListOf<JSONObject>()
    private var roomCode = ""
    private var nowPlaying = ""
    val rooms = mutableSetOf("KT7Q-M2XD")
    val invited = CopyOnWriteArrayList<String>()
    private var sid = 0

    /** A page load: the page starts over with its data set. */
    fun load(bridge: NativeBridge) {
        PageServer.start()
        this.bridge = bridge
        calls.clear(); playerEvents.clear(); webScreens.clear(); invited.clear(); failWith = null; slow = null
        profileId = "p1"; roomCode = ""; nowPlaying = ""; sid = 0
        rooms.clear(); rooms.add("KT7Q-M2XD")
        continueItems = Data.continueFor(profileId)
    }

    /** What the app evaluates in the page. */
    fun run(script: String) {
        callRe.find(script)?.let { m ->
            val id = m.groupValues[1].toInt()
            val method = JSONArray("[${m.groupValues[2]}]").getString(0)
            val args = m.groupValues[3].let { if (it == "null") JSONObject() else JSONObject(it) }
            calls.add(method to args)
            // The page answers on its own thread, as a WebView's JavaScript bridge does.
            val send = Runnable {
                val reply = try {
                    failWith?.let { throw IllegalStateException(it) }
                    JSONObject().put("ok", true).put("value", answer(method, args) ?: JSONObject.NULL)
                } catch (e: Exception) {
                    JSONObject().put("ok", false).put("error", e.message)
                }
                bridge?.reply(id, reply.toString())
            }
            if (slow?.let { args.toString().contains(it) } == true) thread(isDaemon = true) { while (slow != null) Thread.sleep(20); send.run() }
            else worker.execute(send)
            return
        }
        playerRe.find(script)?.let {
            val e = JSONObject(it.groupValues[1])
            playerEvents.add(e)
            // Once the player is ready the page tells it what this session has.
            if (e.optString("type") == "ready") worker.execute { bridge?.command(JSONObject().put("cmd", "info").put("info", info()).toString()) }
            return
        }
        if (script.startsWith("tvEngine.back()")) event(JSONObject().put("type", "web").put("shown", false))
    }

    /** The page's state changed: it says so with a `state` event. */
    private fun changed() = event(JSONObject().put("type", "state"))

    /** Sends the app one of the page's events, from the page's thread. */
    fun event(o: JSONObject) = worker.execute { bridge?.event(o.toString()) }

    private fun state() = JSONObject()
        .put("entered", true).put("signedIn", true)
        .put("profile", profiles.first { it.first == profileId }.second).put("profileId", profileId)
        .put("profiles", JSONArray(profiles.map { JSONObject().put("id", it.first).put("name", it.second) }))
        .put("inRoom", roomCode.isNotEmpty()).put("roomCode", roomCode)
        .put("invite", if (roomCode.isEmpty()) "" else "${PageServer.base}/join/$roomCode")
        .put("nowPlaying", nowPlaying)
        .put("people", JSONArray(if (roomCode.isEmpty()) emptyList() else listOf(profiles.first { it.first == profileId }.second)))

    private fun answer(method: String, a: JSONObject): Any? = when (method) {
        "state" -> state()
        "rows" -> JSONArray(Data.rows().map { (key, title, type, path) ->
            JSONObject().put("key", key).put("title", title).put("type", type).put("url", PageServer.base + path)
        })
        "fillRow" -> JSONArray(Data.catalog(a.optString("url").substringAfter(PageServer.base)))
        "continueRow" -> JSONArray(continueItems)
        "forgetContinue" -> { continueItems.removeAll { it.optString("k") == a.optString("k") }; true }
        "resolveResume" -> {
            val c = continueItems.firstOrNull { it.optString("k") == a.optString("k") } ?: throw IllegalStateException("That isn’t in Continue watching")
            val label = c.optString("n")
            JSONObject().put("label", label).put("payload", JSONObject().put("kind", "direct")
                .put("src", Data.streams(c.optString("id")).first().optString("url")).put("title", label)
                .put("startMs", c.optInt("p") * 1000L))
        }
        "meta" -> Data.meta(a.optString("id")) ?: throw IllegalStateException("No such title")
        "streams" -> JSONArray(Data.streams(a.optString("id")))
        "search" -> {
            val q = a.optString("q").trim().lowercase()
            JSONArray(Data.all().filter { it.optString("name").lowercase().contains(q) })
        }
        "play" -> play(a.getJSONObject("payload"))
        "together" -> { if (roomCode.isEmpty()) { roomCode = Data.code(rooms.size); rooms.add(roomCode); changed() }; JSONObject().put("room", roomCode) }
        "joinCode", "joinByCode" -> {
            val code = a.optString(if (method == "joinCode") "code" else "room").trim().uppercase()
            if (code in rooms) { roomCode = code; changed(); JSONObject().put("ok", true) }
            else if (method == "joinCode") JSONObject().put("ok", false).put("message", "No party has the code $code.")
            else throw IllegalStateException("No party has the code $code.")
        }
        "resume" -> { openWeb("now-playing"); true }
        "openWeb" -> { openWeb(a.optString("screen")); true }
        "setProfile", "chooseProfile" -> {
            val id = a.optString("id")
            if (profiles.none { it.first == id }) throw IllegalStateException("No such profile")
            profileId = id
            continueItems = Data.continueFor(id)
            true
        }
        "devices" -> JSONArray(Data.devices())
        "invite", "inviteDevice" -> { invited.add(a.optString("id")); true }
        "inviteAll" -> { Data.devices().forEach { invited.add(it.optString("id")) }; true }
        else -> throw IllegalStateException("The page has no $method")
    }

    /** The session's episodes, people, online subtitles and subtitle files, for the player. */
    private fun info() = JSONObject().put("host", true)
        .put("episodes", JSONArray(listOf(JSONObject().put("id", "s1:1:3").put("label", "S1E3 Rain"))))
        .put("people", JSONArray(listOf(JSONObject().put("id", "u1").put("name", "Ana").put("self", true),
            JSONObject().put("id", "u2").put("name", "Ben"))))
        .put("subs", JSONArray(listOf(JSONObject().put("url", "${PageServer.base}/subs/tide.vtt").put("lang", "fr").put("label", "Français"),
            JSONObject().put("url", "${PageServer.base}/subs/tide.srt").put("lang", "en").put("label", "English"))))
        .put("files", JSONArray(listOf(JSONObject().put("url", "${PageServer.base}/subs/tide.srt").put("label", "Tide (SubRip)"),
            JSONObject().put("url", "${PageServer.base}/subs/tide.vtt").put("label", "Tide (WebVTT)"))))

    private fun openWeb(screen: String) {
        webScreens.add(screen)
        event(JSONObject().put("type", "web").put("shown", true))
    }

    /** Every play is a session with its own room; a direct source opens the native player, a YouTube one plays in the page. */
    private fun play(p: JSONObject): Boolean {
        nowPlaying = p.optString("title")
        if (roomCode.isEmpty()) { roomCode = Data.code(rooms.size); rooms.add(roomCode); changed() }
        if (p.optString("kind") == "direct") {
            sid++
            bridge?.open(JSONObject().put("url", p.optString("src")).put("sid", "s$sid").put("title", p.optString("title"))
                .put("startMs", p.optLong("startMs")).put("playWhenReady", true).toString())
        } else openWeb("youtube")
        return true
    }
}
