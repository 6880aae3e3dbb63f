package xyz.calrorix.tv.ui

/** Streams marked as fitting sort first. */
internal class AppModelByLatencyFitsComparator(
    private val fits: Map<Stream, Boolean>,
) : Comparator<Stream> {
    /**
     * Arguments are swapped so fitting streams come first; streams missing from fits count as not
     * fitting.
     */
    override fun compare(a: Stream, b: Stream): Int = compareValues(
        fits[b] == true,
        fits[a] == true,
    )
}
