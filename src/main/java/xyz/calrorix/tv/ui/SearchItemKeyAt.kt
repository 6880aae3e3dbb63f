/*
 * Turns a per-Meta key function into a lookup by list index.
 */
package xyz.calrorix.tv.ui

internal class SearchItemKeyAt(
    private val key: (Meta) -> Any,
    private val items: List<Meta>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
