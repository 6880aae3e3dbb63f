// The start command (README): launches MainActivity under Robolectric with the page stand-in,
// waits for Home, writes target/walk/0.png, then presses the keys given in -Dkeys (UP, DOWN,
// LEFT, RIGHT, ENTER, BACK, comma-separated) in order, with a PNG after each.
package xyz.calrorix.tv.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import xyz.calrorix.tv.MainActivity

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Walk {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun walk() {
        // A TV is never in touch mode: focus moves with the D-pad from the start.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.await { activity.model.rows.isNotEmpty() && activity.model.rows.all { it.items.value.isNotEmpty() || it.failed.value } }
        val out = File(System.getProperty("walk.dir", "target/walk")).apply { mkdirs() }
        shot(activity, File(out, "0.png"))
        val keys = System.getProperty("keys", "").split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
        keys.forEachIndexed { i, k ->
            press(activity, k)
            compose.pause(400)
            shot(activity, File(out, "${i + 1}-${k.lowercase()}.png"))
        }
        println("walk: ${keys.size + 1} screens in ${out.absolutePath}")
    }

    /** Presses a key as the remote does: Back to the activity, the D-pad to what has focus. */
    private fun press(activity: MainActivity, k: String) {
        if (k == "BACK") return compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        val key = mapOf("UP" to Key.DirectionUp, "DOWN" to Key.DirectionDown, "LEFT" to Key.DirectionLeft,
            "RIGHT" to Key.DirectionRight, "ENTER" to Key.DirectionCenter)[k] ?: error("unknown key $k")
        // Into the window on top (a dialog's, when one is open).
        compose.onAllNodes(isRoot()).onLast().performKeyInput { keyDown(key); keyUp(key) }
    }

    /** Draws every shown window: the activity's, then each dialog's over it, centred as on the TV. */
    private fun shot(activity: MainActivity, f: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread {
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            for (w in WindowManagerGlobal.getInstance().windowViews) {
                if (w === view || !w.isShown) continue
                canvas.save()
                canvas.translate((view.width - w.width) / 2f, (view.height - w.height) / 2f)
                w.draw(canvas)
                canvas.restore()
            }
        }
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
