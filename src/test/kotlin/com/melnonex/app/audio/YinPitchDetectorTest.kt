/*
 * Checks YinPitchDetector at 44100 Hz on single 2048-sample chunks: it must find sines to within
 * 0.3 Hz and return null for quiet or out-of-band input.
 */
package com.melnonex.app.audio

import com.melnonex.app.tone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class YinPitchDetectorTest {

    private val detector = YinPitchDetector(44100)

    private fun chunk(hz: Float, gain: Float = 1f) = tone(hz, 1f).copyOf(2048).map { it * gain }.toFloatArray()

    @Test
    fun findsTheFrequencyOfASine() {
        for (hz in listOf(82.41f, 110f, 329.63f, 440f, 987.77f)) {
            // The !! turns a missed detection into an exception rather than a value mismatch.
            assertEquals(hz, detector.detectPitch(chunk(hz))!!, 0.3f)
        }
    }

    @Test
    fun givesNullBelowTheRmsThresholdAndOutsideTheBand() {
        // 0.5 amplitude times 0.0002 is an RMS of about 0.00007, under the default 0.0001.
        assertNull(detector.detectPitch(chunk(440f, 0.0002f)))
        // These are full-level sines, so the null results come from the frequency band, not the
        // RMS check.
        assertNull(detector.detectPitch(chunk(50f)))
        assertNull(detector.detectPitch(chunk(1500f)))
    }
}
