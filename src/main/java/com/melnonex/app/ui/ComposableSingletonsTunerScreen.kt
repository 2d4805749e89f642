/*
 * Holds the tuner screen's settings icon as a stored composable lambda: a 28 sp gear glyph in
 * TextLight at 60% alpha.
 */
package com.melnonex.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.melnonex.app.ui.theme.TextLight

internal object ComposableSingletonsTunerScreen {
    val settingsIcon: @Composable () -> Unit = {
        Text(
            text = "⚙",
            fontSize = 28.sp,
            color = TextLight.copy(alpha = 0.6f)
        )
    }
}
