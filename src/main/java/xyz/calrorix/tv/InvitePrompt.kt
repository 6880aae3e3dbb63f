package xyz.calrorix.tv

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** A question over the player (an invite, join or sync), answered with the D-pad in place. */
class InvitePrompt(private val activity: PlayerActivity, root: FrameLayout) {
    private val tagLine = text(13f, 0xFFFF6A32.toInt(), true)
    private val title = text(24f, Color.WHITE, true)
    private val body = text(17f, 0xDDFFFFFF.toInt(), false)
    private val yesButton = button()
    private val noButton = button()
    private var answer: ((Boolean) -> Unit)? = null
    private var yesFocused = true
    private val card = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 36, 48, 36)
        background = GradientDrawable().apply { setColor(0xF21E1A18.toInt()); cornerRadius = 28f }
        addView(tagLine); addView(title); addView(body)
        addView(LinearLayout(activity).apply {
            setPadding(0, 24, 0, 0)
            addView(yesButton); addView(noButton, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = 16 })
        })
        visibility = View.GONE
    }

    init { root.addView(card, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)) }

    val visible: Boolean get() = card.visibility == View.VISIBLE

    /** A host's invite to their room. */
    fun show(from: String, device: String, title: String, done: (Boolean) -> Unit) =
        ask("WATCH PARTY", "$from invited you to watch together",
            listOf(device, title).filter { it.isNotEmpty() }.joinToString(" · "), "Join", "Not now", done)

    fun ask(tag: String, title: String, body: String, yes: String, no: String, done: (Boolean) -> Unit) {
        // A new question replaces an unanswered one, which counts as declined.
        answer?.invoke(false)
        answer = done
        tagLine.text = tag; this.title.text = title; this.body.text = body
        yesButton.text = yes; noButton.text = no
        select(true)
        card.visibility = View.VISIBLE
    }

    /**
     * Left and right choose, OK answers, Back declines (their down and up are taken); every other
     * key is left to the player's default dispatch.
     */
    fun onKey(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> if (down) select(true)
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (down) select(false)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (down) finish(yesFocused)
            KeyEvent.KEYCODE_BACK -> if (down) finish(false)
            else -> return false
        }
        return true
    }

    private fun finish(yes: Boolean) {
        card.visibility = View.GONE
        val done = answer
        answer = null
        done?.invoke(yes)
    }

    private fun select(yes: Boolean) {
        yesFocused = yes
        for ((b, on) in listOf(yesButton to yes, noButton to !yes)) {
            (b.background as GradientDrawable).setColor(if (on) Color.WHITE else 0xFF3A322E.toInt())
            b.setTextColor(if (on) 0xFF141110.toInt() else Color.WHITE)
        }
    }

    private fun text(size: Float, colour: Int, bold: Boolean) = TextView(activity).apply {
        textSize = size; setTextColor(colour)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun button() = text(17f, Color.WHITE, true).apply {
        setPadding(28, 12, 28, 12)
        background = GradientDrawable().apply { cornerRadius = 40f }
    }
}
