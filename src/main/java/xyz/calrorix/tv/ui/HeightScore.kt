/*
 * Scores a stream's fitted height for ranking, with 1080 highest; every stream scored must have an
 * entry in fits.
 */
package xyz.calrorix.tv.ui

import xyz.calrorix.tv.DeviceCaps

internal class HeightScore(private val fits: Map<Stream, DeviceCaps.Fit>) : (Stream) -> Int {
    override fun invoke(s: Stream): Int = when (fits[s]!!.height) {
        1080           -> 5
        720            -> 4
        in 1081..1440  -> 3
        0              -> 1     // unknown height
        else -> if (fits[s]!!.height > 1440) 2 else 0
    }
}
