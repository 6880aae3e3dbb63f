/*
 * Checks the app's rules one by one under Robolectric, without driving a screen: language tags,
 * device fit, stream probes and ranking, parsing, links, Back and toasts, join codes, subtitles,
 * UI helpers and engine calls. PageServer, the loopback server, serves streams and subtitles once
 * it is started. One test sets Engine.web and clears it after. Work that an AppModel posts to
 * Dispatchers.Main waits on the paused main looper until a test calls idle, and idle(ms) also
 * moves the clock past timers.
 */
package xyz.calrorix.tv

import android.os.Looper
import android.webkit.WebView
import androidx.compose.animation.core.snap
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.calrorix.tv.stub.PageServer
import xyz.calrorix.tv.ui.AppModel
import xyz.calrorix.tv.ui.CwItem
import xyz.calrorix.tv.ui.Dlg
import xyz.calrorix.tv.ui.JoinCodeInput
import xyz.calrorix.tv.ui.Meta
import xyz.calrorix.tv.ui.PinnedSpec
import xyz.calrorix.tv.ui.Screen
import xyz.calrorix.tv.ui.Stream
import xyz.calrorix.tv.ui.avatarColor
import xyz.calrorix.tv.ui.joinCodeDialogGo
import xyz.calrorix.tv.ui.parseInfo
import xyz.calrorix.tv.ui.parseMeta
import xyz.calrorix.tv.ui.qrBitmap

/** The rules the jobs rest on, a part a test. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Runs the main-looper tasks due within ms and moves the clock by ms; 0 runs only what is due
     * now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * An uppercase tag such as FR, or a whole word, even deutsch, each gives a name in text order.
     * Flags come once each, in first-seen order. A region is dropped from a code, and und, unknown
     * codes and null give empty names.
     */
    @Test fun langsScanTagsWordsFlagsMultiAndNames() {
        assertEquals(listOf("french", "english", "german"), Langs.scan("Film.FR.1080p English deutsch"))
        // A lowercase two-letter run is not a tag, and a word must match whole.
        assertEquals(emptyList<String>(), Langs.scan("Movie fr 1080p englishsub"))
        assertEquals(listOf("🇬🇧", "🇫🇷"), Langs.flagsInText("x 🇬🇧🇫🇷 y 🇬🇧"))
        assertTrue(Langs.isMulti("Movie.MULTI.1080p") && Langs.isMulti("dual-audio") && !Langs.isMulti("multiaudio"))
        assertEquals("brazilian", Langs.nameOf("pob"))
        assertEquals("french", Langs.nameOf("fr-CA"))
        assertEquals("", Langs.nameOf("und") + Langs.nameOf("xx") + Langs.nameOf(null))
        assertEquals("🇫🇷", Langs.flagOfCode("fr"))
    }

    /**
     * Only the first failing check is named. Height comes before AV1, Dolby Vision and HEVC, and
     * with HDR10 beside DV the check named is HEVC. A fitting title reports the tallest height it
     * names, 1080 from 720p and 1080p, or 0 when it names none.
     */
    @Test fun deviceFitReportsTheFirstFailingCheck() {
        // Robolectric's codec list is empty: 1080 lines at most, no HEVC, AV1 or Dolby Vision.
        assertEquals("2160p is more than this TV can show", DeviceCaps.fit("2160p x265 HDR").reason)
        assertEquals("AV1 isn't supported on this TV", DeviceCaps.fit("1080p AV1 x265").reason)
        assertEquals("Dolby Vision isn't supported on this TV", DeviceCaps.fit("1080p DV x265").reason)
        assertEquals("HEVC isn't supported on this TV", DeviceCaps.fit("1080p HDR10 DV x265").reason)
        val ok = DeviceCaps.fit("Movie 720p 1080p x264")
        assertTrue(ok.ok)
        assertEquals(1080, ok.height)
        assertEquals(0, DeviceCaps.fit("untagged").height)
    }

    /**
     * The good stream grades GOOD, and a stream paired with 100 000 instead of 1.0 grades BAD. A
     * subtitle file and a missing path both grade FAILED. The cache then returns the good result
     * unchanged.
     */
    @Test fun streamProbeGradesAgainstTheServerAndCaches() = runBlocking {
        PageServer.start()
        val good = "${PageServer.base}/stream/rule-good.wav"
        val slow = "${PageServer.base}/stream/rule-needs-more.wav"
        val tiny = "${PageServer.base}/subs/tide.srt"
        val gone = "${PageServer.base}/gone/rule.wav"
        val got = HashMap<String, StreamProbe.Result>()
        StreamProbe.probeAll(listOf(good to 1.0, slow to 100_000.0, tiny to 1.0, gone to 1.0)) { u, r -> got[u] = r }
        assertEquals(StreamProbe.Grade.GOOD, got.getValue(good).grade)
        assertEquals(StreamProbe.Grade.BAD, got.getValue(slow).grade)
        assertEquals(StreamProbe.Grade.FAILED, got.getValue(tiny).grade)
        assertEquals(StreamProbe.Grade.FAILED, got.getValue(gone).grade)
        assertEquals(got.getValue(good), StreamProbe.cached(good))
    }

    /**
     * A missing name becomes Untitled, the type comes from the second argument, and the poster
     * falls back to the background, made https; an ftp poster is dropped. e0, which has no season
     * or episode, comes before e2. The repeated e2 is dropped, and a nameless episode is called
     * Episode. Similar titles need a poster and take the parent's type.
     */
    @Test fun parseMetaFallsBackAndOrders() {
        val m = parseMeta(JSONObject().put("id", "x").put("background", "http://img/b.jpg").put("year", "1999")
            .put("trailers", JSONArray().put(JSONObject().put("source", "yt1")).put(JSONObject().put("source", "yt2")))
            .put("videos", JSONArray().put(JSONObject().put("id", "e2").put("season", 1).put("episode", 2))
                .put(JSONObject().put("id", "e0").put("name", "Pilot").put("description", "d"))
                .put(JSONObject().put("id", "e2").put("season", 9)))
            .put("similar", JSONArray().put(JSONObject().put("id", "s").put("poster", "https://p")).put(JSONObject().put("id", "n"))),
            "series")
        assertEquals("Untitled", m.name)
        assertEquals("series", m.type)
        assertEquals("https://img/b.jpg", m.poster)
        assertEquals("1999", m.releaseInfo)
        assertEquals("yt1", m.trailer)
        assertEquals(listOf("e0", "e2"), m.episodes.map { it.id })
        assertEquals("Pilot" to "d", m.episodes[0].title to m.episodes[0].overview)
        assertEquals("Episode", m.episodes[1].title)
        assertEquals(listOf("s" to "series"), m.similar.map { it.id to it.type })
        assertEquals("", parseMeta(JSONObject().put("poster", "ftp://x")).poster)
        val info = parseInfo(JSONObject().put("inRoom", true).put("profiles", JSONArray().put(JSONObject().put("id", "p").put("name", "Ana")))
            .put("people", JSONArray().put("Ana").put("")))
        assertEquals("Ana", info.profiles.single().name)
        assertEquals(listOf("Ana"), info.people)
        assertTrue(info.inRoom)
    }

    /**
     * Values are in seconds: 30 left reads 1 min left, and 300 left reads 5 min left. With no
     * duration, 200 in reads 3 min in. Progress is capped at 1 and is 0 when the duration is 0.
     */
    @Test fun continueItemsShowProgressAndWhatIsLeft() {
        fun cw(pos: Int, dur: Int, next: Boolean = false) = CwItem("k", "i", "movie", "", "n", "", pos, dur, next)
        assertEquals("1 min left", cw(1170, 1200).subtitle)
        assertEquals("5 min left", cw(900, 1200).subtitle)
        assertEquals("3 min in", cw(200, 0).subtitle)
        assertEquals("Up next", cw(0, 1200, next = true).subtitle)
        assertEquals(1f, cw(1500, 1200).progress)
        assertEquals(0f, cw(10, 0).progress)
    }

    /**
     * The empty runtime is dropped from facts. heroImage prefers the background to the poster and
     * resizes a w1280 or original path to w780. Episodes make even a movie type a series.
     */
    @Test fun metaFactsAndHeroImage() {
        val m = Meta("i", "movie", "n", "https://t/w1280/p.jpg", "", "", "2020", "7.1", runtime = "")
        assertEquals("2020  ·  ★ 7.1", m.facts)
        assertEquals("https://t/w780/p.jpg", m.heroImage)
        assertEquals("https://t/w780/b.jpg", m.copy(background = "https://t/original/b.jpg").heroImage)
        assertTrue(m.copy(type = "movie", episodes = listOf(xyz.calrorix.tv.ui.Episode("e", "t", 1, 1, "", "", "", "", ""))).isSeries)
    }

    /**
     * Trace: u fails the fit at 2160p, so it goes last despite its 5 ms. b, graded BAD, falls
     * after the unprobed x. Among the GOOD streams, e wins as the exact match even at 900 ms. f at
     * 50 ms beats s at 900 ms though s is 1080p, so speed outranks height.
     */
    @Test fun streamsRankByFitGradeMatchSpeedAndHeight() {
        val model = AppModel(CoroutineScope(Dispatchers.Main))
        fun s(url: String, title: String, exact: Boolean = false, rate: Double = 0.0) =
            Stream(url, "a", "n", title, "", "", bitrate = rate, matchExact = exact)
        val uhd = s("u", "2160p")
        val bad = s("b", "1080p")
        val fast = s("f", "720p")
        val slow = s("s", "1080p")
        val exact = s("e", "720p", exact = true)
        val unprobed = s("x", "1080p")
        model.probes["b"] = StreamProbe.Result(10, 1.0, StreamProbe.Grade.BAD)
        model.probes["f"] = StreamProbe.Result(50, 50.0, StreamProbe.Grade.GOOD)
        model.probes["s"] = StreamProbe.Result(900, 50.0, StreamProbe.Grade.GOOD)
        model.probes["e"] = StreamProbe.Result(900, 50.0, StreamProbe.Grade.GOOD)
        model.probes["u"] = StreamProbe.Result(5, 90.0, StreamProbe.Grade.GOOD)
        // Fit first, then the grade (an unprobed stream between OK and BAD), the exact match, speed.
        assertEquals(listOf("e", "f", "s", "x", "b", "u"), model.rank(listOf(uhd, bad, fast, slow, exact, unprobed)).map { it.url })
        // By latency: fit, grade, fastest, then bitrate.
        val twin = s("t", "1080p", rate = 9.0)
        // t and s tie on fit, grade and 900 ms, so t's bitrate of 9.0 against 0.0 puts it first.
        model.probes["t"] = StreamProbe.Result(900, 50.0, StreamProbe.Grade.GOOD)
        assertEquals(listOf("f", "t", "s", "x", "b", "u"), model.byLatency(listOf(uhd, bad, slow, twin, fast, unprobed)).map { it.url })
    }

    @Test fun linksBackHomeAndToasts() {
        val model = AppModel(CoroutineScope(Dispatchers.Main))
        // Clears the dialog, starts the link and runs the posted work. It returns the payload of
        // the watch-choice dialog the link opens, or null if none opened.
        fun started(url: String): JSONObject? {
            model.dialog = null
            model.startLink(url)
            idle()
            return (model.dialog as? Dlg.WatchChoice)?.payload
        }
        for (u in listOf("https://youtu.be/abcdefghijk", "https://www.youtube.com/watch?x=1&v=abcdefghijk",
                "https://youtube.com/shorts/abcdefghijk", "https://youtube.com/embed/abcdefghijk?t=2")) {
            assertEquals(u, "abcdefghijk", started(u)!!.getString("videoId"))
        }
        // Spaces around the link are ignored, and the M3U8 extension matches in any case before a
        // query. An ftp link or trailing words are refused with the toast.
        assertEquals("direct", started("  https://cdn.example/v/a.M3U8?token=1 ")!!.getString("kind"))
        assertNull(started("ftp://cdn.example/a.mp4"))
        assertNull(started("https://cdn.example/a.mp4 extra"))
        assertEquals("That doesn’t look like a YouTube link or a video file link.", model.toast)
        // Back closes a dialog first, then pops screens, and says false at Home.
        model.go(Screen.Search); model.go(Screen.Link)
        model.dialog = Dlg.Together
        assertTrue(model.back()); assertNull(model.dialog)
        assertTrue(model.back()); assertEquals(Screen.Search, model.screen)
        model.go(Screen.Profiles)
        model.home()
        assertEquals(listOf<Screen>(Screen.Home), model.stack.toList())
        assertFalse(model.back())
        // A newer toast isn't cleared by the older one's timer.
        model.say("one"); idle(2000); model.say("two"); idle(2000)
        assertEquals("two", model.toast)
        idle(2000)
        assertNull(model.toast)
    }

    /**
     * Spaces and ! are dropped, letters are uppercased, dashes are kept and the code is cut to 12
     * characters; the old error clears. AB-12-C is refused with a message, and busy stays false.
     */
    @Test fun joinCodesAreCleanedAndCheckedBeforeAsking() {
        val code = mutableStateOf(""); val error = mutableStateOf("old"); val busy = mutableStateOf(false)
        JoinCodeInput(code, error)("ab-c d!efgh-ijklmnop")
        assertEquals("AB-CDEFGH-IJ", code.value)
        assertEquals("", error.value)
        code.value = "AB-12-C"
        joinCodeDialogGo(AppModel(CoroutineScope(Dispatchers.Main)), code, error, busy)
        assertEquals("Type the code your friend sent you.", error.value)
        assertFalse(busy.value)
    }

    /**
     * Cues come back sorted by start despite the byte-order mark and CRLF lines. 01:00:01,500 is 3
     * 600 000 + 1 500 = 3 601 500 ms, so it follows the 100 ms cue. Tags are stripped. In WebVTT
     * the NOTE block, the cue id and the settings are skipped, and 00:02.5 is read as 2500 ms.
     */
    @Test fun subtitlesParseSubRipAndWebVttAndReportFailures() {
        val e = SubtitleEngine()
        val cues = e.parse("\uFEFF1\r\n01:00:01,500 --> 01:00:02,000\r\n<b>Hi</b> {\\an8}there\r\nline two\r\n\r\n2\r\n00:00:00,100 --> 00:00:00,900\r\nFirst\r\n")
        assertEquals(listOf(100L, 3_601_500L), cues.map { it.startMs })
        assertEquals("Hi there\nline two", cues[1].text)
        val vtt = e.parse("WEBVTT\n\nNOTE x\n\nid\n00:01.000 --> 00:02.5 align:start\nA\n\n00:01.500 --> 00:03.000\nB\n")
        assertEquals(listOf(1000L to 2500L, 1500L to 3000L), vtt.map { it.startMs to it.endMs })
        PageServer.start()
        assertTrue(e.load("${PageServer.base}/subs/tide.vtt"))
        assertEquals("The tide is early tonight.", e.textAt(1000))
        assertEquals("", e.textAt(3500))
        // A failed load returns false, records HTTP 404 and keeps the two cues already loaded.
        assertFalse(e.load("${PageServer.base}/subs/none.srt"))
        assertEquals("HTTP 404", e.lastError)
        assertEquals(2, e.cues.size)
    }

    /**
     * 0.3 of the 1000-pixel container is 300, so an item at 500 scrolls 200, and one at 302 gives
     * 0. Avatar colours ignore case. Empty text gives no QR code, and a 64-pixel code has an
     * opaque black corner pixel.
     */
    @Test fun pinnedSpecAvatarColoursAndQrCodes() {
        val spec = PinnedSpec(0.3f, snap())
        assertEquals(200f, spec.calculateScrollDistance(500f, 100f, 1000f))
        assertEquals(0f, spec.calculateScrollDistance(302f, 100f, 1000f))
        assertEquals(avatarColor("Ana"), avatarColor("ana"))
        assertEquals(Color(0xFF9AD1FF), avatarColor("a"))
        assertEquals(Color(0xFFC9F27A), avatarColor(""))
        assertNull(qrBitmap("", 64))
        val qr = qrBitmap("ROOM-4001", 64)!!
        assertEquals(64, qr.width)
        assertEquals(0xFF000000.toInt(), qr.getPixel(0, 0))
    }

    /**
     * A call runs tvEngine.call(id, name, params) in the page with the params as JSON, so the
     * quote arrives escaped. It then waits for onReply with that id, which lastId reads back. An
     * error reply throws its text. Idling 600 ms passes the 500 ms limit and throws a time-out
     * naming rows. Engine.web is global, so finally clears it for later tests.
     */
    @Test fun engineCallsGetTheValueTheErrorOrATimeOut() {
        val web = WebView(ApplicationProvider.getApplicationContext())
        Engine.web = web
        try {
            fun lastId() = Regex("""tvEngine\.call\((\d+),""").find(shadowOf(web).lastEvaluatedJavascript)!!.groupValues[1].toInt()
            val value = CoroutineScope(Dispatchers.Main).async { Engine.call("state", JSONObject().put("a", "\"")) }
            idle()
            assertTrue(shadowOf(web).lastEvaluatedJavascript.endsWith(", \"state\", {\"a\":\"\\\"\"})"))
            Engine.onReply(lastId(), """{"ok":true,"value":{"n":1}}""")
            idle()
            assertEquals(1, (value.getCompleted() as JSONObject).getInt("n"))
            val failed = CoroutineScope(Dispatchers.Main).async { runCatching { Engine.call("meta") } }
            idle()
            Engine.onReply(lastId(), """{"ok":false,"error":"No such title"}""")
            idle()
            assertEquals("No such title", failed.getCompleted().exceptionOrNull()!!.message)
            val late = CoroutineScope(Dispatchers.Main).async { runCatching { Engine.call("rows", timeoutMs = 500) } }
            idle(600)
            assertEquals("The engine didn’t answer rows in time", late.getCompleted().exceptionOrNull()!!.message)
        } finally {
            Engine.web = null
        }
    }
}
