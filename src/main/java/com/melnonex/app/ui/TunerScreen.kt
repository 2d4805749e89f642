/*
 * Renders the tuner's single screen by collecting TunerState from a StateFlow and redrawing
 * whenever a new state arrives. Every readout depends on detectedFrequency: when it is null, the
 * screen shows placeholder text, a light note and a centered needle instead of live values. The
 * same cents offset drives the note color, the NeedleGauge position and the signed cents label.
 * The settings object only supplies the reference A4 shown beside the gauge. Taps on the gear icon
 * are passed to the caller through onSettingsClick.
 */
package com.melnonex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melnonex.app.R
import com.melnonex.app.model.TunerState
import com.melnonex.app.settings.TunerSettings
import com.melnonex.app.ui.theme.CloseYellow
import com.melnonex.app.ui.theme.FarRed
import com.melnonex.app.ui.theme.InTuneGreen
import com.melnonex.app.ui.theme.TextLight
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Callers own navigation and settings changes; this composable only reads settings.referenceA4 and
 * never writes to it.
 */
@Composable
fun TunerScreen(
    stateFlow: StateFlow<TunerState>,
    settings: TunerSettings,
    onSettingsClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so
    // updates are not consumed while the screen is hidden; each emission recomposes everything
    // that reads state.
    val state by stateFlow.collectAsStateWithLifecycle()
    // remember keeps one FontFamily instance across recompositions, so frequent pitch updates do
    // not rebuild it.
    val exoFamily = remember { FontFamily(Font(R.font.exo2_bold)) }

    // The outer Box lets the title and gear sit at fixed corners on top of the column without
    // disturbing its vertical centering.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // App name top-left
        Text(
            text = "N's Tuner",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 16.dp, top = 52.dp),
            color = TextLight.copy(alpha = 0.5f),
            fontSize = 14.sp,
            fontFamily = exoFamily
        )

        // Settings gear icon top-right
        IconButton(
            onClick = onSettingsClick,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 48.dp, end = 16.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "Settings",
                tint = TextLight.copy(alpha = 0.7f),
                modifier = Modifier.size(28.dp)
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Note color by how far the pitch is off
            val isInTune = abs(state.centsOffset) < 5f
            // Null frequency is checked first so a leftover centsOffset never colors the
            // placeholder. The thresholds are strict and use abs, so they apply in either
            // direction: 4.9 cents is green, 5 to just under 15 is yellow, and 15 or more is red.
            val noteColor = when {
                state.detectedFrequency == null -> TextLight
                isInTune -> InTuneGreen
                abs(state.centsOffset) < 15 -> CloseYellow
                else -> FarRed
            }

            // Note name (octave in small text) — Exo 2 Bold
            Text(
                text = if (state.detectedFrequency != null) {
                    // The note name is drawn at 120 sp with the octave appended in a smaller 56 sp
                    // span, so A4 appears as a large "A" followed by a small "4".
                    buildAnnotatedString {
                        append(state.noteName)
                        withStyle(SpanStyle(fontSize = 56.sp)) {
                            append(state.octave.toString())
                        }
                    }
                } else buildAnnotatedString { append("--") },
                color = noteColor,
                fontSize = 120.sp,
                fontFamily = exoFamily,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(4.dp))

            // Frequency — Exo 2 Bold
            Text(
                text = if (state.detectedFrequency != null) {
                    "%.1f Hz".format(state.detectedFrequency)
                } else "---.- Hz",
                color = TextLight.copy(alpha = 0.7f),
                fontSize = 42.sp,
                fontFamily = exoFamily,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Needle gauge with reference frequency
            Box {
                // Passing 0 when no pitch is detected rests the needle at center instead of
                // leaving it at the last offset.
                NeedleGauge(
                    centsOffset = if (state.detectedFrequency != null) state.centsOffset else 0f
                )
                // The reference is rounded for display, and roundToInt rounds ties upward: 440.4
                // shows "440Hz" and 440.5 shows "441Hz".
                Text(
                    text = "${settings.referenceA4.roundToInt()}Hz",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 12.dp, bottom = 4.dp),
                    color = CloseYellow,
                    fontSize = 16.sp,
                    fontFamily = exoFamily
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Exact cents deviation
            Text(
                text = if (state.detectedFrequency != null) {
                    // Rounding happens before the sign test, so an offset of 0.4 reads "In tune!"
                    // while -3.6 reads "-4 cents", with the minus sign coming from the number
                    // itself. This label's tolerance is separate from the 5-cent color threshold
                    // above.
                    val cents = state.centsOffset.roundToInt()
                    when {
                        cents > 0 -> "+$cents cents"
                        cents < 0 -> "$cents cents"
                        else -> "In tune!"
                    }
                } else "Play a note...",
                color = noteColor.copy(alpha = 0.9f),
                fontSize = 28.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
