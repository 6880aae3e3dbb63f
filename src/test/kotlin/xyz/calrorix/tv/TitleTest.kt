/*
 * Walks the title screen with the stub page's data. A movie shows details, probed and ranked
 * streams, and similar titles. In a series, the chosen episode fetches its own streams. A title
 * with no streams points to the addons, and Play on the Home hero starts the best stream. Streams
 * are probed on the loopback server, so their badges may take up to 20 seconds.
 */
package xyz.calrorix.tv

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import xyz.calrorix.tv.stub.Data
import xyz.calrorix.tv.stub.Page
import xyz.calrorix.tv.stub.await
import xyz.calrorix.tv.ui.Dlg
import xyz.calrorix.tv.ui.Screen

/** Job 4: the title screen, its streams, and Play from the hero. */
class TitleTest : AppTest() {
    /** Scrolls the screen of the title [name] to its item [key] ("streams", "similar"). */
    private fun showItem(name: String, key: String) {
        // Matches the scrollable list that holds the title's name and waits for it to be composed.
        // It then scrolls the first match to the keyed item, so the lower sections become visible.
        val list = hasScrollToKeyAction() and hasAnyDescendant(hasText(name))
        compose.await { compose.onAllNodes(list).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(list).onFirst().performScrollToKey(key)
    }

    @Test fun aMovieShowsDetailsRankedStreamsAndSimilarTitles() {
        val model = startApp().get().model
        // Probed once already (a revisit), so the badges don't wait on a slow machine's first probe.
        runBlocking { StreamProbe.probeAll(Data.streams("m1").map { it.getString("url") to 1.0 }) { _, _ -> } }
        ok("More info")
        waitFor("Starring Mara Lind")
        showItem("Harbor Lights", "streams")
        // Probed on the loopback server, ranked: the usual 1080p release first, the 4K one last.
        waitFor("★ Your usual", 20_000)
        waitFor(" ms · ")
        waitFor("WEB-DL")
        waitFor("DIGITAL+")
        waitFor("Not responding")
        // The streams row (inside the title's list) scrolls to its last card.
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("WEB-DL", substring = true))).onLast().performScrollToIndex(3)
        waitFor("May not play: 2160p is more than this TV can show")
        // A similar title opens its own screen.
        showItem("Harbor Lights", "similar")
        ok("1h 38m")
        compose.await { (model.screen as? Screen.Title)?.meta?.id == "m2" }
    }

    @Test fun aSeriesShowsSeasonsAndEpisodesAndAnEpisodesStreams() {
        val model = startApp().get().model
        model.go(Screen.Title(model.rows[1].items.value.first { it.id == "s1" }))
        waitFor("The Lamp")
        ok("Season 2")
        waitFor("New Tenants")
        ok("E1")
        // An episode's streams are asked for by series id, season and episode, joined with colons.
        assertEquals("s1:2:1", waitForCall("streams").getString("id"))
        showItem("Lantern Street", "streams")
        waitFor("Streams for S2E1")
        waitFor("★ Your usual", 20_000)
    }

    @Test fun aTitleWithNoStreamsOffersTheAddons() {
        val model = startApp().get().model
        model.go(Screen.Title(model.rows[0].items.value.first { it.id == "m5" }))
        waitFor("A cook reopens")
        showItem("Salt and Ember", "streams")
        waitFor("No streams found")
        ok("Add a stream addon")
        assertEquals("addons", waitForCall("openWeb").getString("screen"))
    }

    @Test fun playOnTheHeroPlaysTheBestStream() {
        val model = startApp().get().model
        ok("Play")
        compose.await(15_000) { model.dialog is Dlg.WatchChoice }
        val d = model.dialog as Dlg.WatchChoice
        // The 1080p stream is chosen, since the 4K one does not fit this device.
        assertTrue(d.payload.getString("src").endsWith("/stream/m1-1080.wav"))
        assertEquals("Harbor Lights", d.label)
        assertTrue(Page.calls.any { it.first == "streams" && it.second.getString("id") == "m1" })
    }
}
