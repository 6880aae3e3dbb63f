/*
 * Looks up items[i] and applies contentType; an out-of-range index throws.
 */
package xyz.calrorix.tv.ui

internal class SearchItemContentTypeAt(
    private val contentType: (Meta) -> Nothing?,
    private val items: List<Meta>,
) : (Int) -> Nothing? {
    override fun invoke(i: Int): Nothing? = contentType(items[i])
}
