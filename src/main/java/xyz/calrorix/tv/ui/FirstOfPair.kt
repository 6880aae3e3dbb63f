/*
 * Returns the String first element of a pair carrying a Meta list.
 */
package xyz.calrorix.tv.ui

internal object FirstOfPair : (Pair<String, List<Meta>>) -> String {
    override fun invoke(it: Pair<String, List<Meta>>): String = it.first
}
