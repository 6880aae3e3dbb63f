/*
 * Gets the content type for index i by applying contentType to items[i].
 */
package xyz.calrorix.tv.ui

internal class ItemContentTypeAt(
    private val contentType: (Meta) -> Nothing?,
    private val items: List<Meta>,
) : (Int) -> Nothing? {
    override fun invoke(i: Int): Nothing? = contentType(items[i])
}
