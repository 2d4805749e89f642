// The start, standing in for the device's launcher: Robolectric hosts the app, and this class
// starts MainActivity as a user would, answers its microphone request with Allow, lets the
// microphone stand-in play the WAV file named by -Dmic, and prints what the tuner screen shows
// each time that changes. It is no test and runs only when named:
//   mvn -B test -Dtest=TunerLauncher -Dmic=note.wav
package com.melnonex.app.stubs

import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.melnonex.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class TunerLauncher {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val samples = System.getProperty("mic")?.let { WavMicrophone.readWav(File(it)) } ?: FloatArray(0)
        WavMicrophone(samples).install()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission ?: return@onActivity
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                )
            }
            val end = System.currentTimeMillis() + samples.size * 1000L / WavMicrophone.SAMPLE_RATE + 1000
            var shown = ""
            while (System.currentTimeMillis() < end) {
                compose.waitForIdle()
                val now = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("  |  ")
                if (now != shown) println(now)
                shown = now
                Thread.sleep(20)
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
