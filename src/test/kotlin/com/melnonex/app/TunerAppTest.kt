/*
 * Drives MainActivity end to end under Robolectric on a 411 by 914 dp screen, with audio capture
 * reading from WavMicrophone, and checks what the Compose screen shows. Each test calls launch,
 * which sets up the samples and the microphone permission before the activity starts. waitForText
 * polls screens that change as audio is read, while onNodeWithText checks screens that are already
 * settled. tone builds half-amplitude sines at WavMicrophone's rate; tone(110f, 3f) holds 132300
 * samples.
 */
package com.melnonex.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melnonex.app.audio.AudioCaptureManager
import com.melnonex.app.model.TunerState
import com.melnonex.app.settings.TunerSettings
import com.melnonex.app.stubs.WavMicrophone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.PI
import kotlin.math.sin

/** A sine of [hz] lasting [seconds], as the microphone stand-in plays it. */
fun tone(hz: Float, seconds: Float) =
    FloatArray((seconds * WavMicrophone.SAMPLE_RATE).toInt()) { 0.5f * sin(2 * PI * hz * it / WavMicrophone.SAMPLE_RATE).toFloat() }

/** The jobs of shared/JOBS.md, each through MainActivity with the microphone stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class TunerAppTest {

    /**
     * The empty rule sets no content itself; it finds the Compose hierarchy of whichever activity
     * the test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The samples and the grant must be in place before launch, so the first AudioRecord the
     * activity opens reads these samples and RECORD_AUDIO is already held. With grant false, the
     * activity starts without the permission.
     */
    private fun launch(samples: FloatArray, grant: Boolean = true): ActivityScenario<MainActivity> {
        WavMicrophone(samples).install()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits until a text on the screen matches [pattern] whole. */
    private fun waitForText(pattern: String) = compose.waitUntil(10_000) {
        // Each Text value of each node must match the regex whole, so "A2" does not match "A2 x".
        // waitUntil throws if nothing matches within 10 seconds.
        compose.onAllNodes(SemanticsMatcher(pattern) { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex(pattern).matches(it.text) }
        }).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTheIdleTuner() {
        // An empty array gives only silence, so the screen stays at its idle texts.
        launch(FloatArray(0)).use { scenario ->
            for (text in listOf("N's Tuner", "--", "---.- Hz", "440Hz", "Play a note...")) {
                compose.onNodeWithText(text).assertExists()
            }
            compose.onNodeWithContentDescription("Settings").assertExists()
            scenario.onActivity {
                assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            }
        }
    }

    @Test
    fun microphonePermissionIsAskedForAndCanBeGrantedInSettings() {
        // Without the grant, the activity must ask for RECORD_AUDIO itself, and the shadow records
        // that request.
        launch(FloatArray(0), grant = false).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
                // The denial goes straight to the activity's callback, since Robolectric shows no
                // dialog to answer.
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
                )
            }
            compose.onNodeWithText("Open Settings").performClick()
            // The shadow application catches the intent instead of opening Settings, and it must
            // target this package's app details page.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
            assertEquals("package:com.melnonex.app", intent.dataString)

            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // STARTED pauses the activity and RESUMED runs onResume again, where the newly granted
            // permission is expected to bring back the idle prompt.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("Play a note...").assertExists()
        }
    }

    @Test
    fun aHeldToneShowsItsNoteAndCents() {
        // 113 Hz is 1200 × log2(113/110) ≈ 46.6 cents above A2, inside the +45..+49 pattern. Once
        // all six seconds have played, only silence follows and "Play a note..." must return.
        launch(tone(110f, 3f) + tone(113f, 3f)).use {
            waitForText("A2")
            waitForText("110.0 Hz")
            waitForText("In tune!")
            waitForText("\\+4[5-9] cents")
            compose.onNodeWithText("In tune!").assertDoesNotExist()
            waitForText("Play a note...")
        }
    }

    @Test
    fun captureStopsOnPauseAndStartsOnResume() {
        launch(tone(196f, 30f)).use { scenario ->
            waitForText("G3")
            // Twice: the first stop can take as long as the read that is in flight.
            repeat(2) {
                scenario.moveToState(Lifecycle.State.STARTED)
                // Longer than one microphone read, so a read in flight at the pause has ended.
                Thread.sleep(300)
                scenario.onActivity { activity ->
                    val field = MainActivity::class.java.getDeclaredField("audioCaptureManager")
                    field.isAccessible = true
                    assertEquals(TunerState(), (field.get(activity) as AudioCaptureManager).state.value)
                }
                scenario.moveToState(Lifecycle.State.RESUMED)
                waitForText("G3")
            }
        }
    }

    @Test
    fun settingsAreShownSavedAppliedAndReset() {
        // The 440 Hz tone is in tune at the default reference, which shows detection is running
        // before any setting changes.
        launch(tone(440f, 30f)).use {
            waitForText("In tune!")
            compose.onNodeWithContentDescription("Settings").performClick()
            for (text in listOf("0.000100", "0.30", "A4 = 440 Hz")) compose.onNodeWithText(text).assertExists()

            // The third slider is A4's: 0.75 of 430..450 Hz.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[2]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
            // The new value must also be saved, since a fresh TunerSettings on the same context
            // reads it back.
            compose.onNodeWithText("A4 = 445 Hz").assertExists()
            assertEquals(445f, TunerSettings(app).referenceA4)

            compose.onNodeWithText("Back").performClick()
            waitForText("445Hz")
            // Against 445 Hz, the 440 Hz tone is 1200 × log2(440/445) ≈ −19.6 cents, so both
            // roundings are accepted.
            waitForText("-(19|20) cents")

            compose.onNodeWithContentDescription("Settings").performClick()
            compose.onNodeWithText("Reset").performClick()
            compose.onNodeWithText("A4 = 440 Hz").assertExists()
            val saved = TunerSettings(app)
            // Reset must write all three defaults back to storage, not just redraw the screen.
            assertEquals(listOf(0.0001f, 0.3f, 440f), listOf(saved.rmsThreshold, saved.yinThreshold, saved.referenceA4))
        }
    }
}
