/*
 * Keys each episode by its id, ignoring the index.
 */
package xyz.calrorix.tv.ui

internal data object EpisodeIdKey : (Int, Episode) -> Any {
    override fun invoke(
        index: Int,
        episode: Episode,
    ): Any {
        return episode.id
    }
}
