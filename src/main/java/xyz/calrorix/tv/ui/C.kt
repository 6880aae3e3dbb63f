/*
 * Fixed dark palette: paper to paper4 are background shades, ink and muted are text tones, and
 * accentInk goes on accent.
 */
package xyz.calrorix.tv.ui

import androidx.compose.ui.graphics.Color

/**
 * The app colour palette.
 */
object C {
    val paper  = Color(0xFF141110)
    val paper2 = Color(0xFF1E1A18)
    val paper3 = Color(0xFF2A2421)
    val paper4 = Color(0xFF3A322E)
    val ink    = Color(0xFFEDE6E1)
    val muted  = Color(0xFFA79E98)
    val accent = Color(0xFFE8602C)
    val accentInk = Color(0xFF140A05)
    /**
     * Black at alpha 0xCC, about 80% opaque, for dimming content behind overlays.
     */
    val scrim  = Color(0xCC000000)
}
