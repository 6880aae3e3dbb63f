/*
 * Content-type function that yields null for every Meta it receives.
 */
package xyz.calrorix.tv.ui

internal object SearchNullContentType : (Meta) -> Nothing? {
    override fun invoke(o: Meta): Nothing? = null
}
