package xyz.calrorix.tv

import android.content.Intent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performKeyInput
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import xyz.calrorix.tv.stub.Page
import xyz.calrorix.tv.stub.await
import xyz.calrorix.tv.stub.pause

/** The app as the launcher starts it, with the page stand-in; each test's activities end with it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val started = ArrayList<ActivityController<*>>()

    /** Ends the test's activities and takes their windows away, so no Compose root outlives its test. */
    @After fun closeActivities() {
        started.reversed().forEach { c -> runCatching { c.pause().stop().destroy() } }
        val windows = android.view.WindowManagerGlobal.getInstance()
        compose.runOnIdle { windows.viewRootNames.mapNotNull { windows.getRootView(it) }.forEach { windows.removeView(it, true) } }
    }

    /** Starts MainActivity and waits for Home's rows. */
    fun startApp(): ActivityController<MainActivity> {
        // A TV is never in touch mode: cards take focus from the D-pad.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        started.add(c)
        waitFor("Top 10 movies today")
        compose.await { c.get().model.rows.all { it.items.value.isNotEmpty() || it.failed.value } }
        return c
    }

    /** Starts the activity that [intent] names (the player the page opened). */
    fun <T : android.app.Activity> start(cls: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { started.add(it) }

    /** Waits until [text] (a substring) shows. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) =
        compose.await(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the page's call of [method] and returns its arguments. */
    fun waitForCall(method: String) = run {
        compose.await { Page.calls.any { it.first == method } }
        Page.calls.last { it.first == method }.second
    }

    /** Waits for the next activity that [activity] starts (the player, the installer, a setting). */
    fun nextStarted(activity: android.app.Activity): Intent {
        var i: Intent? = null
        compose.await { shadowOf(activity).nextStartedActivity?.also { i = it } != null }
        return i!!
    }

    /** OK on the control showing [text], as the remote presses it. */
    fun ok(text: String) {
        compose.await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Presses D-pad keys (by their key codes) into the window on top. */
    fun press(vararg keys: Long) = keys.forEach { code ->
        compose.onAllNodes(isRoot()).onLast().performKeyInput { keyDown(Key(code)); keyUp(Key(code)) }
        compose.pause(300)
    }
}
