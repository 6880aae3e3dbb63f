package xyz.calrorix.tv.ui

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    /**
     * i must be a valid index into items; the key is computed from that element.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
