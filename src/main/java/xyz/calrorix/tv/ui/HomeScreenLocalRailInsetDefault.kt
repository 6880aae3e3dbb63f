/*
 * Returns the RAIL value unchanged on every call.
 */
package xyz.calrorix.tv.ui

import androidx.compose.ui.unit.Dp

object HomeScreenLocalRailInsetDefault : () -> Dp {
    override fun invoke(): Dp =
        RAIL
}
