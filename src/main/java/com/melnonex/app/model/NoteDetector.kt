/*
 * Maps a positive frequency to the nearest equal-tempered note, octave and cents offset relative
 * to referenceA4.
 */
package com.melnonex.app.model

import kotlin.math.log2
import kotlin.math.roundToInt

class NoteDetector {

    var referenceA4: Float = 440.0f

    private val noteNames = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

    fun detect(frequency: Float): TunerState {
        // Note number with A4 as 69: 440 Hz gives 69, so index 9 (A), octave 4.
        val midiFloat = 12f * log2(frequency / referenceA4) + 69f
        val midiRounded = midiFloat.roundToInt()

        // Also stays within 0..11 for negative note numbers.
        val noteIndex = ((midiRounded % 12) + 12) % 12
        val octave = Math.floorDiv(midiRounded, 12) - 1
        val noteName = noteNames[noteIndex]

        val centsDeviation = ((midiFloat - midiRounded) * 100f).coerceIn(-50f, 50f)

        return TunerState(
            detectedFrequency = frequency,
            noteName = noteName,
            octave = octave,
            centsOffset = centsDeviation,
            isActive = true
        )
    }
}
