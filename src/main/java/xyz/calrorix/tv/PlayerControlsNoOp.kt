/*
 * A direction handler of type (Int) -> Unit that ignores its argument.
 */
package xyz.calrorix.tv

internal object PlayerControlsNoOp : (Int) -> Unit { override fun invoke(dir: Int) = Unit }
