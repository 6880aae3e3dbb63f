/*
 * Maps index i to key(items[i]). An index outside items throws.
 */
package xyz.calrorix.tv.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
