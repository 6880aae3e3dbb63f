/*
 * Content-type function that returns null for whatever Meta it receives.
 */
package xyz.calrorix.tv.ui

internal object NullContentType : (Meta) -> Nothing? {
    override fun invoke(o: Meta): Nothing? = null
}
