/*
 * Passes the setting index and a step of 1 to the controls' adjustStyle when invoked.
 */
package xyz.calrorix.tv

internal class AdjustSubStyleAction(private val controls: PlayerControls, private val index: Int) : () -> Unit {
    override fun invoke() { controls.adjustStyle(index, 1) }
}
