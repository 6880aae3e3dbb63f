/*
 * Stateless selector that returns a Meta's id as a string.
 */
package xyz.calrorix.tv.ui

internal object MetaIdSelector : (Meta) -> String {
    override fun invoke(it: Meta): String = it.id
}
