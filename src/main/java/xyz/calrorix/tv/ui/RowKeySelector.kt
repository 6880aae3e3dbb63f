/*
 * Stateless selector that returns the key of a RowData's row.
 */
package xyz.calrorix.tv.ui

internal object RowKeySelector : (RowData) -> String {
    override fun invoke(it: RowData): String = it.row.key
}
