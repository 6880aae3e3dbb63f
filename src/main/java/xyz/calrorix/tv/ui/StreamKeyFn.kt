package xyz.calrorix.tv.ui

/** Item key for the stream row: the index plus the hash of the stream URL. */
internal object StreamKeyFn : (Int, Stream) -> Any {
    /**
     * The index prefix keeps keys distinct when two streams share a URL.
     */
    override fun invoke(i: Int, s: Stream): Any = "$i|${s.url.hashCode()}"
}
