package xyz.calrorix.tv

internal class ResetSubStyleAction(private val activity: PlayerActivity, private val controls: PlayerControls) : () -> Unit {
            override fun invoke() {
                // Returns every subtitle style setting to these fixed values and removes any
                // delay.
                activity.setSubSize(1); activity.setSubPos(1); activity.setSubColor(0); activity.setSubBg(1); activity.setSubFont(0); activity.setSubDelayMs(0L)
                controls.renderPanel(); controls.focusPanel()
            }
        }
