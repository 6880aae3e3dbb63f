/*
 * Breaks ties left by the base comparator using the model's grade score, with the higher score
 * first.
 */
package xyz.calrorix.tv.ui

private class GradeScoreComparator(
    private val base: Comparator<Stream>,
    private val model: AppModel,
) : Comparator<Stream> {
    override fun compare(a: Stream, b: Stream): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        return model.gradeScore(b).compareTo(model.gradeScore(a))
    }
}
