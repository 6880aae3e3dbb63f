/*
 * Adapts a two-argument episode key function to an index-only lookup.
 */
package xyz.calrorix.tv.ui

internal class EpisodeKeyAt(
    private val key: (Int, Episode) -> Any,
    private val items: List<Episode>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ) = key(index, items[index])
}
