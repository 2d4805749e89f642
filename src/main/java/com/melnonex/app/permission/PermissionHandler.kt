package com.melnonex.app.permission

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button that opens the app settings
internal val openSettingsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Open Settings")
}
