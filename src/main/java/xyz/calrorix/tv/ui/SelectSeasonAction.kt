/*
 * Callable that writes its fixed season number into the shared season state when invoked.
 */
package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState

class SelectSeasonAction(private val seasonNumber: Int, private val season: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        season.value = seasonNumber
    }
}
