/*
 * Hosts one Compose UI that switches between a tuner view and a settings view, and ties audio
 * capture to the activity lifecycle inside the PermissionHandler content. onCreate builds a single
 * TunerSettings and passes it to AudioCaptureManager and to both screens, so all of them share one
 * settings object. The capture manager's state flow feeds TunerScreen. Capture starts on each
 * resume and stops on pause, or when the effect leaves composition.
 */
package com.melnonex.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melnonex.app.audio.AudioCaptureManager
import com.melnonex.app.permission.PermissionHandler
import com.melnonex.app.settings.TunerSettings
import com.melnonex.app.ui.SettingsScreen
import com.melnonex.app.ui.TunerScreen
import com.melnonex.app.ui.theme.GuitarTunerTheme

class MainActivity : ComponentActivity() {

    private lateinit var audioCaptureManager: AudioCaptureManager
    private lateinit var tunerSettings: TunerSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Keeps the display awake while this window is visible, so the screen does not dim during
        // tuning.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        tunerSettings = TunerSettings(this)
        // This must follow the settings line because the manager takes that instance. Reading
        // either lateinit field before these two lines would throw.
        audioCaptureManager = AudioCaptureManager(this, tunerSettings)

        setContent {
            GuitarTunerTheme {
                // Held with remember only, so the choice of screen resets to the tuner when the
                // activity is recreated, for example on rotation.
                var showSettings by remember { mutableStateOf(false) }

                PermissionHandler {
                    val lifecycleOwner = LocalLifecycleOwner.current
                    // Keyed on the lifecycle owner, so a new owner removes the old observer before
                    // registering a fresh one.
                    DisposableEffect(lifecycleOwner) {
                        val observer = LifecycleEventObserver { _, event ->
                            when (event) {
                                Lifecycle.Event.ON_RESUME -> audioCaptureManager.start()
                                Lifecycle.Event.ON_PAUSE -> audioCaptureManager.stop()
                                else -> {}
                            }
                        }
                        // Adding an observer replays events up to the current state, so an
                        // activity that is already resumed starts capture at once.
                        lifecycleOwner.lifecycle.addObserver(observer)
                        onDispose {
                            lifecycleOwner.lifecycle.removeObserver(observer)
                            // Stopping here also ends capture when this content leaves composition
                            // without a pause event.
                            audioCaptureManager.stop()
                        }
                    }

                    // The effect above sits outside this branch, so capture keeps running while
                    // the settings screen is shown.
                    if (showSettings) {
                        SettingsScreen(
                            settings = tunerSettings,
                            onBack = { showSettings = false }
                        )
                    } else {
                        TunerScreen(
                            stateFlow = audioCaptureManager.state,
                            settings = tunerSettings,
                            onSettingsClick = { showSettings = true }
                        )
                    }
                }
            }
        }
    }
}
