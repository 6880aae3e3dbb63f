package xyz.calrorix.tv.ui

import xyz.calrorix.tv.DeviceCaps

// Prefer a stream whose fit is ok over one whose fit isn't.
private class FitOkComparator(private val fits: Map<Stream, DeviceCaps.Fit>) : Comparator<Stream> {
    /**
     * Comparing b's fit with a's puts ok streams first; a stream without a fit throws.
     */
    override fun compare(a: Stream, b: Stream) = fits[b]!!.ok.compareTo(fits[a]!!.ok)
}
