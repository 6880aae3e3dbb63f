/*
 * Gives a Meta's id as its key; MetaRowContent passes it to ItemKeyAt.
 */
package xyz.calrorix.tv.ui

internal object MetaId : (Meta) -> String {
    override fun invoke(it: Meta): String = it.id
}
