/*
 * Maps each index to itself, boxed as Any, as a key function.
 */
package xyz.calrorix.tv.ui

object IndexKey : (Int) -> Any { override fun invoke(i: Int): Any = i }
