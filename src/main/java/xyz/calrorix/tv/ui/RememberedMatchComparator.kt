package xyz.calrorix.tv.ui

// Then prefer the higher match score of remembered streams; streams that are
// not remembered count as 0.
private class RememberedMatchComparator(
    private val base: Comparator<Stream>,
) : Comparator<Stream> {
    override fun compare(a: Stream, b: Stream): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        fun m(s: Stream) = if (s.remembered) s.match else 0
        // Comparing b with a sorts descending, so the highest remembered match comes first.
        return m(b).compareTo(m(a))
    }
}
