/*
 * Fixed, fully opaque colors given as ARGB hex; Theme.kt builds its dark scheme from the
 * background, surface and light-text values.
 */
package com.melnonex.app.ui.theme

import androidx.compose.ui.graphics.Color

val InTuneGreen = Color(0xFF4CAF50)
val CloseYellow = Color(0xFFFFC107)
val FarRed = Color(0xFFF44336)
val DarkBackground = Color(0xFF1A1A2E)
val DarkSurface = Color(0xFF16213E)
val GaugeBackground = Color(0xFF0F3460)
val NeedleColor = Color(0xFFE94560)
val TickColor = Color(0xFFCCCCCC)
val TextLight = Color(0xFFEEEEEE)
