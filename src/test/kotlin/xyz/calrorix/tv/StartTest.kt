/*
 * Checks start-up and the page side of the app. The start URL loads into Engine.web and fills
 * Home. Page screens show the WebView and hand it Back. Back at Home needs two presses to exit,
 * and the TvNative bridge answers the page's queries.
 */
package xyz.calrorix.tv

import android.view.View
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.calrorix.tv.stub.Page
import xyz.calrorix.tv.stub.await

/** Jobs 1, 11, 13, 16: start, page screens, Back, bridge queries. */
class StartTest : AppTest() {

    @Test fun startLoadsThePageAndFillsHome() {
        val c = startApp()
        assertEquals(BuildConfig.START_URL, shadowOf(Engine.web!!).lastLoadedUrl)
        assertEquals(listOf("top-movies", "series", "movies"), c.get().model.rows.map { it.row.key })
        assertEquals("Ana", c.get().model.info.profile)
    }

    @Test fun aPageScreenShowsTheWebViewAndBackReturnsHome() {
        val c = startApp()
        ok("Addons")
        compose.await { c.get().webShown.value }
        assertEquals("addons", Page.webScreens.last())
        val web: WebView = Engine.web!!
        assertEquals(View.VISIBLE, web.visibility)
        // Back goes to the page, which hides itself; the native UI is back.
        c.get().onBackPressedDispatcher.onBackPressed()
        compose.await { !c.get().webShown.value }
        assertEquals(View.INVISIBLE, web.visibility)
        assertFalse(c.get().isFinishing)
    }

    @Test fun backClosesADialogThenTwiceAtHomeExits() {
        val c = startApp()
        ok("Watch together")
        waitFor("Start a party")
        c.get().onBackPressedDispatcher.onBackPressed()
        compose.await { c.get().model.dialog == null }
        c.get().onBackPressedDispatcher.onBackPressed()
        // The first Back at Home only shows the hint; the second finishes the activity.
        waitFor("Press Back again to exit")
        assertFalse(c.get().isFinishing)
        c.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(c.get().isFinishing)
    }

    @Test fun theBridgeAnswersThePagesQueries() {
        val c = startApp()
        val bridge = shadowOf(Engine.web!!).getJavascriptInterface("TvNative") as NativeBridge
        // The name is the device model, trimmed and cut to 40 characters.
        assertEquals(android.os.Build.MODEL.trim().take(40), bridge.deviceName())
        assertTrue(bridge.hasNativeUi())
        assertTrue(bridge.hasPlayer())
        // Calling exit from the page finishes the activity too.
        bridge.exit()
        compose.await { c.get().isFinishing }
    }
}
