package xyz.calrorix.tv

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.calrorix.tv.stub.Page
import xyz.calrorix.tv.stub.await
import xyz.calrorix.tv.stub.pause
import xyz.calrorix.tv.ui.Dlg
import xyz.calrorix.tv.ui.Screen

/** Jobs 5, 9, 10: starting playback, watch together, joining with a code, inviting. */
class PlaybackTest : AppTest() {
    private fun playsCalled() = Page.calls.filter { it.first == "play" }.map { it.second.getJSONObject("payload") }

    @Test fun aStreamAsksHowToWatchThenPlaysAloneOrTogether() {
        val c = startApp()
        val model = c.get().model
        ok("More info")
        ok("★ Your usual")
        waitFor("How do you want to watch?")
        ok("Watch alone")
        compose.await { playsCalled().isNotEmpty() }
        assertTrue(playsCalled().last().getString("src").endsWith("/stream/m1-1080.wav"))
        // The page opens the native player for a direct play.
        val player = nextStarted(c.get())
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertTrue(player.getStringExtra("url")!!.endsWith("/stream/m1-1080.wav"))
        // Now in the session's room: the next stream plays without asking.
        compose.await { model.info.inRoom }
        ok("720p")
        compose.await { playsCalled().size == 2 }
        assertNull(model.dialog)
    }

    @Test fun watchTogetherPlaysAndOpensTheInviteWithThePartyCode() {
        val model = startApp().get().model
        ok("More info")
        ok("★ Your usual")
        ok("Watch together")
        compose.await { model.dialog == Dlg.Invite }
        waitFor("PARTY CODE")
        waitFor(model.info.roomCode)
        assertTrue(model.info.roomCode.startsWith("ROOM-"))
    }

    @Test fun aFailedSourceMovesOnToTheNextCandidateAtMostFourTimes() {
        val model = startApp().get().model
        ok("Play")
        compose.await(15_000) { model.dialog is Dlg.WatchChoice }
        ok("Watch alone")
        compose.await { playsCalled().size == 1 }
        // A stale report and a guest's report change nothing.
        Page.event(JSONObject().put("type", "playFailed").put("src", "http://elsewhere/x.wav").put("host", true))
        Page.event(JSONObject().put("type", "playFailed").put("src", playsCalled().last().getString("src")).put("host", false))
        compose.pause(500)
        assertEquals(1, playsCalled().size)
        // The ranked list has four streams: three retries move through the rest, then it stops.
        repeat(4) {
            Page.event(JSONObject().put("type", "playFailed").put("src", playsCalled().last().getString("src")).put("host", true))
            compose.pause(800)
        }
        val tried = playsCalled().map { it.getString("src") }
        assertEquals(4, tried.toSet().size)
        assertTrue(tried.first().endsWith("/stream/m1-1080.wav"))
        waitFor("That stream didn’t play. Trying another…")
    }

    @Test fun aPartyInvitesAllOrOneDevice() {
        val model = startApp().get().model
        ok("Watch together")
        ok("Start a party")
        waitForCall("together")
        waitFor("PARTY CODE")
        waitFor("Pixel phone")
        ok("Pixel phone")
        assertEquals("d-phone", waitForCall("inviteDevice").getString("id"))
        waitFor("Invited ✓")
        ok("Invite all my profiles")
        waitForCall("inviteAll")
        compose.await { Page.invited.containsAll(listOf("d-living", "d-phone")) }
        compose.onNodeWithText("Done").assertIsEnabled()
        ok("Done")
        compose.await { model.dialog == null }
    }

    @Test fun joinWithACodeChecksItThenJoinsOrShowsTheEnginesMessage() {
        val model = startApp().get().model
        ok("Watch together")
        ok("Join with a code")
        waitFor("Enter the code to join the party.")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("ab-12")
        ok("Join the party")
        waitFor("Type the code your friend sent you.")
        field.performTextClearance()
        field.performTextInput("zzzz-9999")
        ok("Join the party")
        waitFor("No party has the code ZZZZ-9999.")
        field.performTextClearance()
        field.performTextInput("kt7q-m2xd")
        ok("Join the party")
        compose.await { model.dialog == null }
        assertEquals(Screen.Home, model.screen)
        compose.await { model.info.roomCode == "KT7Q-M2XD" }
    }
}
