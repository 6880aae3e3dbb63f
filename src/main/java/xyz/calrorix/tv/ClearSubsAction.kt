/*
 * Turns subtitles off: disables the player's text track type, clears any external subtitle and its
 * URL, and sets the preference "off" in both the activity and the controls.
 */
package xyz.calrorix.tv

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal class ClearSubsAction(private val player: ExoPlayer, private val controls: PlayerControls) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        controls.activity.clearExternalSubtitle(); controls.setExternalUrl("")
        controls.activity.emitSubPref("off"); controls.setSubPref("off")
    }
}
