package xyz.calrorix.tv

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import xyz.calrorix.tv.stub.Page
import xyz.calrorix.tv.stub.await

/** Starts the app as the launcher does, with the page stand-in, and waits for Home. */
fun ComposeTestRule.startApp(): ActivityController<MainActivity> {
    // A TV is never in touch mode: cards take focus from the D-pad.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitFor("Top 10 movies today")
    await { c.get().model.rows.all { it.items.value.isNotEmpty() || it.failed.value } }
    return c
}

/** Waits until [text] (a substring) shows. */
fun ComposeTestRule.waitFor(text: String, timeoutMs: Long = 10_000) =
    await(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the page's call of [method] and returns its arguments. */
fun ComposeTestRule.waitForCall(method: String) = run {
    await { Page.calls.any { it.first == method } }
    Page.calls.last { it.first == method }.second
}

/** The activity the app started last (the player, the installer, a setting). */
fun ComposeTestRule.nextStarted(activity: android.app.Activity): Intent {
    var i: Intent? = null
    await { shadowOf(activity).nextStartedActivity?.also { i = it } != null }
    return i!!
}
