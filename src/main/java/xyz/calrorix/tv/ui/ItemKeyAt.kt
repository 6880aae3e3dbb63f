/*
 * Maps index i to key(items[i]) for a list of Meta.
 */
package xyz.calrorix.tv.ui

internal class ItemKeyAt(
    private val key: (Meta) -> Any,
    private val items: List<Meta>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
