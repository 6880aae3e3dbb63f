package xyz.calrorix.tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.calrorix.tv.stub.Page
import xyz.calrorix.tv.stub.PageServer
import xyz.calrorix.tv.stub.await

/** Jobs 14 and 15: the native player the page opens, its events and commands, and its controls. */
class PlayerTest : AppTest() {
    private lateinit var main: MainActivity
    private lateinit var player: org.robolectric.android.controller.ActivityController<PlayerActivity>

    /** Plays Harbor Lights alone from its title screen; the page opens the player. */
    private fun openPlayer(): PlayerActivity {
        main = startApp().get()
        ok("More info")
        ok("★ Your usual")
        ok("Watch alone")
        player = start(PlayerActivity::class.java, nextStarted(main))
        return player.get()
    }

    private fun events(type: String) = Page.playerEvents.filter { it.optString("type") == type }
    private fun awaitEvent(type: String, test: (JSONObject) -> Boolean = { true }) = compose.await { events(type).any(test) }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun PlayerActivity.texts() = views(window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }
    private fun PlayerActivity.press(text: String) =
        views(window.decorView).first { it.isShown && (it as? TextView)?.text?.toString()?.startsWith(text) == true }.performClick()
    private fun PlayerActivity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
    private fun PlayerActivity.exo() = views(window.decorView).filterIsInstance<PlayerView>().first().player as ExoPlayer
    private fun command(o: JSONObject) = main.runOnUiThread { PlayerActivity.current!!.handle(o) }

    @Test fun thePlayerShowsItsCoverReportsToThePageAndTakesItsCommands() {
        val p = openPlayer()
        assertTrue(p.texts().contains("Harbor Lights"))
        assertTrue(p.texts().contains("Loading stream…"))
        awaitEvent("ready") { it.optLong("durationMs") in 39_000..41_000 }
        awaitEvent("tick")
        command(JSONObject().put("cmd", "pause"))
        awaitEvent("state") { !it.getBoolean("playing") && it.getBoolean("echo") }
        // Stopped while paused and back: the user's own play and pause are no echoes.
        player.pause().stop().restart().start().resume()
        p.runOnUiThread { p.exo().play() }
        awaitEvent("state") { it.getBoolean("playing") }
        p.runOnUiThread { p.exo().pause() }
        awaitEvent("state") { !it.getBoolean("playing") && !it.getBoolean("echo") }
        command(JSONObject().put("cmd", "seek").put("ms", 5000))
        awaitEvent("seek") { it.getBoolean("echo") && it.getLong("posMs") == 5000L }
        command(JSONObject().put("cmd", "rate").put("r", 2.0))
        compose.await { p.exo().playbackParameters.speed == 1.25f }
        command(JSONObject().put("cmd", "toast").put("text", "Ben joined"))
        compose.await { p.texts().contains("Ben joined") }
        command(JSONObject().put("cmd", "chat").put("user", "Ben").put("text", "hi"))
        compose.await { p.texts().any { it.contains("Ben: hi") } }
        command(JSONObject().put("cmd", "ask-sync").put("host", "Ben").put("at", "12:04"))
        compose.await { p.invitePrompt.visible }
        p.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        p.key(KeyEvent.KEYCODE_DPAD_CENTER)
        awaitEvent("sync-answer") { !it.getBoolean("yes") }
        command(JSONObject().put("cmd", "stop"))
        compose.await { p.isFinishing }
    }

    @Test fun theDpadPlaysSeeksAndOpensTheBarAndAPagesInviteIsAnsweredInPlace() {
        val p = openPlayer()
        awaitEvent("ready")
        // Back hides the bar that ready brought up; then left seeks back and shows it again.
        p.key(KeyEvent.KEYCODE_BACK)
        compose.await { !p.texts().contains("Audio") }
        p.key(KeyEvent.KEYCODE_DPAD_LEFT)
        awaitEvent("seek") { !it.getBoolean("echo") }
        compose.await { p.texts().contains("Audio") }
        // With the bar hidden again, OK toggles play.
        p.key(KeyEvent.KEYCODE_BACK)
        val playing = p.exo().playWhenReady
        p.key(KeyEvent.KEYCODE_DPAD_CENTER)
        awaitEvent("state") { it.getBoolean("playing") != playing && !it.getBoolean("echo") }
        assertTrue(p.texts().contains("Audio"))
        Page.event(JSONObject().put("type", "invite").put("roomId", "ROOM-7").put("from", "Ben").put("device", "Living room TV").put("title", "Tidewater"))
        compose.await { p.invitePrompt.visible }
        assertTrue(p.texts().contains("Ben invited you to watch together"))
        p.key(KeyEvent.KEYCODE_DPAD_CENTER)
        awaitEvent("invite-answer") { it.getString("roomId") == "ROOM-7" && it.getBoolean("accept") }
        assertFalse(p.invitePrompt.visible)
    }

    @Test fun thePanelsSwitchSubtitlesStyleThemAndChat() {
        val p = openPlayer()
        awaitEvent("ready")
        // The page tells the player what the session has; the subtitle panel lists it.
        compose.await { p.texts().contains("Subtitles") }
        p.press("Subtitles")
        compose.await { p.texts().any { it.contains("Tide (SubRip)") } }
        p.press("Tide (SubRip)")
        compose.await { p.subs.cues.size == 2 }
        assertEquals("The tide is early tonight.", p.subs.textAt(2_000))
        p.press("Off")
        compose.await { p.subs.cues.isEmpty() }
        awaitEvent("subpref") { it.getString("lang") == "off" }
        p.press("🇬🇧 English (online)")
        compose.await { p.exo().currentMediaItem!!.localConfiguration!!.subtitleConfigurations.map { it.uri.path } == listOf("/subs/tide.srt") }
        awaitEvent("subpref") { it.getString("lang") == "en" }
        p.key(KeyEvent.KEYCODE_BACK)
        // Style: OK steps the size on, right steps the colour, Reset puts all back; all are kept.
        p.press("Style")
        p.press("Size")
        assertEquals(2, p.subSize)
        p.press("Colour")
        assertEquals(1, p.subColor)
        p.subDelayMs = 750
        p.press("Reset")
        assertEquals(listOf(1, 1, 0, 1, 0), listOf(p.subSize, p.subPos, p.subColor, p.subBg, p.subFont))
        assertEquals(0L, p.subDelayMs)
        p.subFont = 2
        assertEquals(2, p.getSharedPreferences("player", 0).getInt("subFont", 0))
        p.key(KeyEvent.KEYCODE_BACK)
        p.press("Chat")
        p.press("👍")
        awaitEvent("chat") { it.getString("text") == "👍" }
        p.press("Hide chat")
        awaitEvent("chatpref") { !it.getBoolean("on") }
        p.key(KeyEvent.KEYCODE_BACK)
        p.press("Invite")
        compose.await { p.texts().any { it.startsWith("Ben") } }
        p.press("Ben")
        compose.await { Page.invited.contains("d-living") && p.texts().any { it.contains("Invited ✓") } }
        assertTrue(PageServer.base.isNotEmpty())
    }
}
