/*
 * Content-type function that returns null for any item passed in.
 */
package xyz.calrorix.tv.ui

object NoItemType : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = null
}
