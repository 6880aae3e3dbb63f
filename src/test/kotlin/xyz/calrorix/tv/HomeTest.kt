package xyz.calrorix.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.calrorix.tv.stub.Page
import xyz.calrorix.tv.stub.await
import xyz.calrorix.tv.ui.Dlg
import xyz.calrorix.tv.ui.Screen

/** Jobs 2 and 3: Home (rows, hero, rail) and Continue watching. */
class HomeTest : AppTest() {

    @Test fun theHeroFollowsFocusAndItsButtonsOpenTheTitle() {
        val model = startApp().get().model
        // The top 10 row is ranked and its logo kept; Down, Down, Down reaches the series row.
        assertEquals((1..5).toList(), model.rows[0].items.value.map { it.rank })
        assertTrue(model.rows[0].logo.value.startsWith("https://"))
        // Down from the hero: the Continue row, the top 10 row, then the series row.
        for (i in 0 until 5) if (model.homeLastRow != "series") press(Key.DirectionDown.keyCode)
        waitFor("SHOW")
        assertEquals("series", model.homeLastRow)
        // The hero's buttons open the title that has focus.
        ok("More info")
        compose.await { model.screen is Screen.Title }
        assertEquals(Screen.Title(model.rows[1].items.value[0]), model.screen)
    }

    @Test fun theRailMovesBetweenScreens() {
        val model = startApp().get().model
        // From the Continue row ← goes into the rail; → comes back to Play, as no poster had focus.
        val playFocused = hasText("Play") and isFocused()
        compose.await { compose.onAllNodes(playFocused).fetchSemanticsNodes().isNotEmpty() }
        press(Key.DirectionDown.keyCode, Key.DirectionLeft.keyCode, Key.DirectionRight.keyCode)
        compose.onNode(playFocused).assertExists()
        ok("Search")
        compose.await { model.screen == Screen.Search }
        ok("Home")
        compose.await { model.screen == Screen.Home }
    }

    @Test fun continueWatchingResumesAndHoldingOkRemoves() {
        val model = startApp().get().model
        waitFor("75 min left")
        ok("UP NEXT")
        assertEquals("cw-s1", waitForCall("resolveResume").getString("k"))
        waitFor("How do you want to watch?")
        assertEquals("Lantern Street · S1E2", (model.dialog as Dlg.WatchChoice).label)
        model.dialog = null
        compose.onNodeWithText("UP NEXT").performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("Remove from Continue Watching?")
        ok("Remove")
        assertEquals("cw-s1", waitForCall("forgetContinue").getString("k"))
        compose.await { model.continueItems.map { it.key } == listOf("cw-m3") }
        waitFor("Removed from Continue watching")
    }
}
