package xyz.calrorix.tv.ui

/** Streams with a grade score of at least 1 first when the base comparator ties. */
internal class AppModelByLatencyGradeComparator(
    private val base: Comparator<Stream>,
    private val model: AppModel,
) : Comparator<Stream> {
    override fun compare(a: Stream, b: Stream): Int {
        val tie = base.compare(a, b)
        if (tie != 0) return tie
        // Arguments are swapped so streams scoring 1 or more precede lower ones.
        return compareValues(model.gradeScore(b) >= 1, model.gradeScore(a) >= 1)
    }
}
