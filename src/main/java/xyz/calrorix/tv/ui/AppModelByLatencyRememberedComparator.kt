package xyz.calrorix.tv.ui

/** Remembered streams with a higher match first when the base comparator ties. */
internal class AppModelByLatencyRememberedComparator(
    private val base: Comparator<Stream>,
) : Comparator<Stream> {
    override fun compare(a: Stream, b: Stream): Int {
        val tie = base.compare(a, b)
        if (tie != 0) return tie
        // Descending by match; a stream that is not remembered counts as match 0.
        return compareValues(
            if (b.remembered) b.match else 0,
            if (a.remembered) a.match else 0,
        )
    }
}
