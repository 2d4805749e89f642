/*
 * Renders a settings screen whose three sliders edit the silence threshold, pitch-clarity
 * threshold and A4 reference held in a TunerSettings object. Each value is copied into local
 * Compose state, every drag step updates only that local state, and the value is written back to
 * settings once the drag finishes, so intermediate positions never reach settings. Reset writes
 * the default constants to both places at once, while Back only calls onBack.
 */
package com.melnonex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melnonex.app.settings.TunerSettings
import com.melnonex.app.ui.theme.InTuneGreen
import com.melnonex.app.ui.theme.TextLight
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

@Composable
fun SettingsScreen(
    settings: TunerSettings,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember has no key, so settings are read once when the screen enters composition; a change
    // made to settings elsewhere while it is shown does not appear in these sliders.
    var rms by remember { mutableFloatStateOf(settings.rmsThreshold) }
    var yin by remember { mutableFloatStateOf(settings.yinThreshold) }
    var a4 by remember { mutableFloatStateOf(settings.referenceA4) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(48.dp))
        Text(
            text = "Settings",
            color = TextLight,
            style = MaterialTheme.typography.displayMedium,
        )
        Spacer(Modifier.height(40.dp))

        Text("RMS Threshold (silence detection)", color = TextLight, style = MaterialTheme.typography.bodyLarge)
        Text(
            "Lower = more sensitive to weak sounds",
            color = TextLight.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(8.dp))
        // The slider position maps logarithmically onto the range 1e-6..1e-2
        val rmsLow = ln(TunerSettings.RMS_MIN)
        val rmsHigh = ln(TunerSettings.RMS_MAX)
        // The position is the fraction of the way from ln(RMS_MIN) to ln(RMS_MAX); with bounds
        // 1e-6 and 1e-2, rms 1e-4 gives (-9.21 + 13.82) / (-4.61 + 13.82) = 0.5, so each quarter
        // of the track spans one decade.
        val rmsPos = (ln(rms) - rmsLow) / (rmsHigh - rmsLow)
        // The Slider uses its default 0..1 range, and onValueChange inverts the log mapping with
        // exp; with the same bounds, position 0.75 gives 1e-3.
        Slider(
            value = rmsPos,
            onValueChange = { pos ->
                rms = exp(rmsLow + pos * (rmsHigh - rmsLow))
            },
            onValueChangeFinished = { settings.rmsThreshold = rms },
            colors = SliderDefaults.colors(thumbColor = InTuneGreen, activeTrackColor = InTuneGreen),
        )
        // Six decimals keep values near the low end, such as 0.000001, visible instead of rounding
        // to zero.
        Text("%.6f".format(rms), color = TextLight.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(32.dp))

        Text("YIN Threshold (pitch clarity)", color = TextLight, style = MaterialTheme.typography.bodyLarge)
        Text(
            "Higher = detects less clear pitches",
            color = TextLight.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(8.dp))
        // yin is mapped linearly onto 0..1 over a span of 0.45 starting at YIN_MIN, so a value
        // 0.225 above YIN_MIN sits at 0.5; the lambda below is the exact inverse.
        val yinNorm = (yin - TunerSettings.YIN_MIN) / 0.45f
        Slider(
            value = yinNorm,
            onValueChange = { norm -> yin = TunerSettings.YIN_MIN + norm * 0.45f },
            onValueChangeFinished = { settings.yinThreshold = yin },
            colors = SliderDefaults.colors(thumbColor = InTuneGreen, activeTrackColor = InTuneGreen),
        )
        Text("%.2f".format(yin), color = TextLight.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(32.dp))

        Text("Reference Pitch A4", color = TextLight, style = MaterialTheme.typography.bodyLarge)
        Text(
            "Standard = 440 Hz",
            color = TextLight.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(8.dp))
        // This is the same linear scheme over 20 Hz starting at A4_MIN, so a4 = A4_MIN + 10 places
        // the thumb at the middle.
        val a4Norm = (a4 - TunerSettings.A4_MIN) / 20f
        Slider(
            value = a4Norm,
            onValueChange = { norm -> a4 = TunerSettings.A4_MIN + norm * 20f },
            onValueChangeFinished = { settings.referenceA4 = a4 },
            colors = SliderDefaults.colors(thumbColor = InTuneGreen, activeTrackColor = InTuneGreen),
        )
        // The stored value can be fractional, but the label shows whole hertz; for example, 439.6
        // is displayed as 440.
        Text("A4 = ${a4.roundToInt()} Hz", color = TextLight.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyLarge)

        // The weighted spacer takes up all the remaining column height, which pushes the version
        // label and buttons to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        Text(
            text = "N's Tuner v0.1.0-beta",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = TextLight.copy(alpha = 0.4f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Local state is reset as well so the sliders jump at once; writing only to settings
            // would leave the remembered values, and the thumbs, unchanged.
            TextButton(onClick = {
                rms = TunerSettings.DEFAULT_RMS
                yin = TunerSettings.DEFAULT_YIN
                a4 = TunerSettings.DEFAULT_A4
                settings.rmsThreshold = rms
                settings.yinThreshold = yin
                settings.referenceA4 = a4
            }) { Text("Reset") }
            Button(onClick = onBack) { Text("Back") }
        }
        Spacer(Modifier.height(32.dp))
    }
}
