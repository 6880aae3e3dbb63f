/*
 * Returns a null content type for any episode index.
 */
package xyz.calrorix.tv.ui

internal class EpisodeContentTypeAt(
    private val items: List<Episode>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        items[index]
        return null
    }
}
