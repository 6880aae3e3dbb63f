/*
 * A singleton function object of type () -> Unit, usable wherever a card callback is expected.
 */
package xyz.calrorix.tv.ui

internal object ContinueCardAction : () -> Unit {
    override fun invoke() {
    }
}
