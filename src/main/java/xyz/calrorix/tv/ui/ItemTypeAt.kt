/*
 * Maps index i to contentType(items[i]) for an untyped item list.
 */
package xyz.calrorix.tv.ui

class ItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
