// The start command (README): launches MainActivity under Robolectric with the page stand-in,
// waits for Home, writes target/walk/0.png, then presses the keys given in -Dkeys (UP, DOWN,
// LEFT, RIGHT, ENTER, BACK, comma-separated) in order, with a PNG after each.
package xyz.calrorix.tv.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import xyz.calrorix.tv.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Walk {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun walk() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.await { activity.model.rows.isNotEmpty() && activity.model.rows.all { it.items.value.isNotEmpty() || it.failed.value } }
        val out = File(System.getProperty("walk.dir", "target/walk")).apply { mkdirs() }
        shot(activity, File(out, "0.png"))
        val keys = System.getProperty("keys", "").split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
        keys.forEachIndexed { i, k ->
            val code = mapOf("UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN, "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
                "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT, "ENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK)[k]
                ?: error("unknown key $k")
            compose.runOnUiThread {
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            compose.await(400) { false }
            shot(activity, File(out, "${i + 1}-${k.lowercase()}.png"))
        }
        println("walk: ${keys.size + 1} screens in ${out.absolutePath}")
    }

    private fun shot(activity: MainActivity, f: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
