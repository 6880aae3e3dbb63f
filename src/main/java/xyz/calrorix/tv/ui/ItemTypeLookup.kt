/*
 * Maps index i to contentType(items[i]). An index outside items throws.
 */
package xyz.calrorix.tv.ui

class ItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
