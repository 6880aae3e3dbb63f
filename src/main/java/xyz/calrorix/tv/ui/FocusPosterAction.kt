/*
 * Focus callback for one poster. It marks focus as inside the rows and sets the poster as the
 * focused Meta. It also writes the row key and poster id into last (slots 0 and 1), the model's
 * home fields and mem.
 */
package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState

internal class FocusPosterAction(
    private val inRows: MutableState<Boolean>,
    private val focused: MutableState<Meta?>,
    private val meta: Meta,
    private val last: Array<String?>,
    private val rd: RowData,
    private val model: AppModel,
    private val mem: RowMemory,
) : () -> Unit {
    override fun invoke() {
        inRows.value = true
        focused.value = meta
        last[0] = rd.row.key
        last[1] = meta.id
        model.homeLastRow = rd.row.key
        model.homeLastPoster = meta.id
        mem.last = meta.id
    }
}
