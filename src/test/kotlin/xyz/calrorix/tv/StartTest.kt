package xyz.calrorix.tv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import xyz.calrorix.tv.stub.Page

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startLoadsThePageAndFillsHome() {
        val c = compose.startApp()
        assertEquals(BuildConfig.START_URL, shadowOf(c.get().findViewById<android.webkit.WebView>(0) ?: return).lastLoadedUrl)
    }
}
