/*
 * Wraps content in MaterialTheme with a dark-only color scheme and the Typography from Type.kt.
 */
package com.melnonex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Slots not set here, such as primary, keep darkColorScheme's default values.
 */
private val DarkColorScheme = darkColorScheme(
    background = DarkBackground,
    surface = DarkSurface,
    onBackground = TextLight,
    onSurface = TextLight
)

@Composable
fun GuitarTunerTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
