/*
 * Gates composable content behind the microphone permission. The grant lives in Compose state that
 * starts from a live check, is set by the permission request's result and is re-read on every
 * resume of the lifecycle owner. While it is false a centred message and a settings button are
 * drawn instead; when it turns true the next recomposition shows the content.
 */
package com.melnonex.app.permission

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melnonex.app.ui.theme.TextLight

// Label of the button that opens the app settings
internal val openSettingsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Open Settings")
}

/**
 * Shows [content] once RECORD_AUDIO is granted. Until then it asks for the permission and, while
 * it is refused, offers the app's page in the system settings.
 */
@Composable
fun PermissionHandler(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Asks the system anew on each call, so the resume check sees a grant made in settings.
    fun isGranted() = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    // Starting from the live check means an already granted permission shows the content at once
    // with no request.
    var granted by remember { mutableStateOf(isGranted()) }
    // The callback stores the user's answer, and writing the state recomposes this function.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted = it }

    // Keyed on Unit, so the request runs once when the handler enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (!granted) launcher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // The permission may have been granted in the system settings while the app was away.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner so a new owner gets its own observer; onDispose detaches it when the
    // handler leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) granted = isGranted()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Content and the fallback screen are mutually exclusive; content is composed only while
    // granted holds.
    if (granted) content() else Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "The tuner needs the microphone to hear your instrument.",
            color = TextLight,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // Opens this package's system details page, where the permission can be granted by hand.
        Button(
            onClick = {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    )
                )
            },
            content = openSettingsButtonContent,
        )
    }
}
