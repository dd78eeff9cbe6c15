/*
 * Fixed, fully opaque colors shared across the UI: background and surface shades, text and
 * connection-status tones, and a matched set for each of the left and right sides.
 */
package com.zenvetia.scoreremote.ui.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    val Background = Color(0xFF0D1117)
    val Surface = Color(0xFF1A2332)
    val SurfaceElevated = Color(0xFF243044)
    val TextPrimary = Color(0xFFE8EAED)
    val TextSecondary = Color(0xFF9AA0A6)
    val Connected = Color(0xFF69F0AE)
    val Disconnected = Color(0xFFFF8A80)

    /**
     * Each side has normal, pressed and highlight shades; AppTheme uses only the normal and
     * pressed ones, as primary and secondary.
     */
    val LeftNormal = Color(0xFF1E88E5)
    val LeftPressed = Color(0xFF1565C0)
    val LeftHighlight = Color(0xFF42A5F5)

    val RightNormal = Color(0xFFFFB300)
    val RightPressed = Color(0xFFF57C00)
    val RightHighlight = Color(0xFFFFCA28)

    val Outline = Color(0xFF3D4F6F)
}
