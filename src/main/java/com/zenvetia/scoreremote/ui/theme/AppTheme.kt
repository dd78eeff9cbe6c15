/*
 * Builds one dark Wear Material palette from AppColors and wraps composable content in
 * MaterialTheme with it, so descendants can read these colors through MaterialTheme.colors.
 */
package com.zenvetia.scoreremote.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.wear.compose.material.Colors
import androidx.wear.compose.material.MaterialTheme

/**
 * Left colors fill the primary slots and right colors the secondary ones; the on-colors give white
 * text on primary and near-black text on secondary.
 */
private val DarkWearColors = Colors(
    primary = AppColors.LeftNormal,
    primaryVariant = AppColors.LeftPressed,
    secondary = AppColors.RightNormal,
    secondaryVariant = AppColors.RightPressed,
    background = AppColors.Background,
    surface = AppColors.Surface,
    error = AppColors.Disconnected,
    onPrimary = Color.White,
    onSecondary = Color(0xFF1A1A1A),
    onBackground = AppColors.TextPrimary,
    onSurface = AppColors.TextPrimary,
    onSurfaceVariant = AppColors.TextSecondary,
    onError = Color.White
)

/**
 * There is no light palette, so content is always themed with DarkWearColors.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = DarkWearColors,
        content = content
    )
}
