/*
 * Drives search, the link screen and profiles through the Compose UI against the stub page.
 * Page.calls shows which engine calls were made and with what parameters. Search starts only at
 * two characters and shows only the latest query's results. A link either opens a watch choice or
 * is refused, and choosing a profile switches it and reloads Home.
 */
package xyz.calrorix.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.calrorix.tv.stub.Page
import xyz.calrorix.tv.stub.await
import xyz.calrorix.tv.stub.pause
import xyz.calrorix.tv.ui.Dlg
import xyz.calrorix.tv.ui.Screen

/** Jobs 6, 7, 8: search, YouTube and links, profiles. */
class SearchLinkProfileTest : AppTest() {
    @Test fun searchWaitsForTwoCharactersThenGroupsSeriesAndMovies() {
        val model = startApp().get().model
        ok("Search")
        waitFor("Movies and shows")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("e")
        compose.pause(1000)
        // One character and a second's pause still send no search.
        assertFalse(Page.calls.any { it.first == "search" })
        field.performTextInput("r")
        assertEquals("er", waitForCall("search").getString("q"))
        waitFor("Series")
        waitFor("Movies")
        field.performTextClearance()
        field.performTextInput("qqq")
        waitFor("Nothing found. Try other words.")
        // An older search that answers after a newer one leaves the newer one's results.
        Page.slow = "lantern"
        field.performTextClearance()
        field.performTextInput("lantern")
        compose.await { Page.calls.any { it.second.optString("q") == "lantern" } }
        field.performTextClearance()
        field.performTextInput("tide")
        waitFor("Tidewater")
        // Releasing the lantern answer after Tidewater shows, then pausing, lets it arrive late;
        // its title must not appear.
        Page.slow = null
        compose.pause(1000)
        assertTrue(compose.onAllNodesWithText("Lantern Street").fetchSemanticsNodes().isEmpty())
        ok("Tidewater")
        compose.await { (model.screen as? Screen.Title)?.meta?.id == "s2" }
    }

    @Test fun aYouTubeOrVideoLinkStartsAndAnythingElseIsRefused() {
        val model = startApp().get().model
        ok("YouTube & links")
        waitFor("Paste a YouTube link")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("https://example.org/page")
        ok("Play")
        waitFor("That doesn’t look like a YouTube link or a video file link.")
        field.performTextClearance()
        field.performTextInput("https://youtu.be/dQw4w9WgXcQ")
        ok("Play")
        compose.await { model.dialog is Dlg.WatchChoice }
        val yt = (model.dialog as Dlg.WatchChoice).payload
        assertEquals("yt", yt.getString("kind"))
        assertEquals("dQw4w9WgXcQ", yt.getString("videoId"))
        // The link screen has closed by the time the choice opens.
        assertEquals(Screen.Home, model.screen)
        model.dialog = null
        // An http link whose path ends in an uppercase .MP4 before a query still counts as a video
        // file.
        model.startLink("http://127.0.0.1:1/clip.MP4?t=3")
        compose.await { model.dialog is Dlg.WatchChoice }
        assertEquals("direct", (model.dialog as Dlg.WatchChoice).payload.getString("kind"))
    }

    @Test fun choosingAProfileSwitchesTheEngineAndReloadsHome() {
        val model = startApp().get().model
        ok("Ana")
        compose.await { model.screen == Screen.Profiles }
        waitFor("Ana (now)")
        ok("Manage profiles")
        assertEquals("profiles", waitForCall("openWeb").getString("screen"))
        // Clearing the record means every call checked below comes after the profile switch.
        Page.calls.clear()
        ok("B")
        assertEquals("p2", waitForCall("chooseProfile").getString("id"))
        compose.await { model.screen == Screen.Home && model.info.profile == "Ben" }
        waitForCall("rows")
        // Ben has nothing to continue.
        compose.await { model.continueItems.isEmpty() }
        assertTrue(Page.calls.any { it.first == "continueRow" })
    }
}
