/*
 * Holds the settings screen's two button labels as stored composable lambdas, typed as RowScope
 * extensions to fit a button's content slot; the reset label is dimmed.
 */
package com.melnonex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melnonex.app.ui.theme.TextLight

internal object ComposableSingletonsSettingsScreen {
    val resetButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reset to Default", color = TextLight.copy(alpha = 0.6f))
    }

    val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Back")
    }
}
