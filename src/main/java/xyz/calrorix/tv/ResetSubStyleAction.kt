/*
 * Resets the activity's subtitle size, position, colour, background, font and delay to fixed
 * values, then redraws and refocuses the panel.
 */
package xyz.calrorix.tv

internal class ResetSubStyleAction(private val activity: PlayerActivity, private val controls: PlayerControls) : () -> Unit {
    override fun invoke() {
        activity.subSize = 1; activity.subPos = 1; activity.subColor = 0; activity.subBg = 1; activity.subFont = 0; activity.subDelayMs = 0L
        controls.renderPanel(); controls.focusPanel()
    }
}
