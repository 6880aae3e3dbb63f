/*
 * Picks one audio track by rebuilding the player's track selection parameters with an override for
 * that track in the given group.
 */
package xyz.calrorix.tv

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class AudioTrackAction(private val player: ExoPlayer, private val group: Tracks.Group, private val index: Int) : () -> Unit {
    /**
     * setOverrideForType first removes any override of the same track type, so only this choice
     * remains.
     */
    override fun invoke() { player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build() }
}
