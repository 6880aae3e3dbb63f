/*
 * Navigation destinations; Title alone carries a Meta and an autoPlay flag.
 */
package xyz.calrorix.tv.ui

sealed class Screen {
    object Home : Screen()
    object Search : Screen()
    object Profiles : Screen()
    data class Title(val meta: Meta, val autoPlay: Boolean = false) : Screen()
    object Link : Screen()
}
