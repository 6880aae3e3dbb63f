/*
 * Breaks base-comparator ties by comparing selector values in reverse, so the larger value comes
 * first; both values must be comparable with each other.
 */
package xyz.calrorix.tv.ui

import kotlin.comparisons.compareValues

private class SelectorComparator(
    private val base: Comparator<Stream>,
    private val selector: (Stream) -> Comparable<*>,
) : Comparator<Stream> {
    override fun compare(a: Stream, b: Stream): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        return compareValues(selector(b), selector(a))
    }
}
