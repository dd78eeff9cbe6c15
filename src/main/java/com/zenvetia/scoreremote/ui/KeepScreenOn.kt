/*
 * Holds the screen awake while this composable stays in composition.
 */
package com.zenvetia.scoreremote.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

@Composable
fun KeepScreenOn() {
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        // Clearing the flag on dispose lets the display sleep again.
        onDispose { view.keepScreenOn = false }
    }
}
