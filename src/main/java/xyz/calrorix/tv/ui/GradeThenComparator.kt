/*
 * When the base comparator ties, a stream whose grade score is at least 1 sorts before one below
 * 1.
 */
package xyz.calrorix.tv.ui

private class GradeThenComparator(
    private val base: Comparator<Stream>,
    private val model: AppModel,
) : Comparator<Stream> {
    override fun compare(a: Stream, b: Stream): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        return (model.gradeScore(b) >= 1).compareTo(model.gradeScore(a) >= 1)
    }
}
