package xyz.calrorix.tv.ui

/** Lower latency first when the base comparator ties. */
internal class AppModelByLatencyMsComparator(
    private val base: Comparator<Stream>,
    private val model: AppModel,
) : Comparator<Stream> {
    override fun compare(a: Stream, b: Stream): Int {
        val tie = base.compare(a, b)
        if (tie != 0) return tie
        // Only reached on a tie; ascending order puts the smaller latency first.
        return compareValues(model.byLatencyMs(a), model.byLatencyMs(b))
    }
}
