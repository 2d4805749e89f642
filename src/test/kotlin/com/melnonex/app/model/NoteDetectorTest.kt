/*
 * Checks NoteDetector's note and octave naming and its signed cents offset against a settable A4
 * reference.
 */
package com.melnonex.app.model

import org.junit.Assert.assertEquals
import org.junit.Test

class NoteDetectorTest {

    private val detector = NoteDetector()

    private fun name(hz: Float) = detector.detect(hz).let { "${it.noteName}${it.octave}" }

    @Test
    fun namesNotesAndOctavesAcrossTheOctaveBoundary() {
        assertEquals("B3", name(246.94f))
        // B3 to C4 is where the octave number steps up.
        assertEquals("C4", name(261.63f))
        assertEquals("C#4", name(277.18f))
        assertEquals("E2", name(82.41f))
    }

    @Test
    fun signsTheCentsAndFollowsTheReference() {
        // 1200 × log2(445/440) ≈ +19.6 and 1200 × log2(435/440) ≈ −19.8.
        assertEquals(19.6f, detector.detect(445f).centsOffset, 0.1f)
        assertEquals(-19.8f, detector.detect(435f).centsOffset, 0.1f)
        detector.referenceA4 = 432f
        assertEquals(0f, detector.detect(432f).centsOffset, 0.01f)
        // With A4 at 432 Hz, 440 Hz is 1200 × log2(440/432) ≈ 31.8 cents sharp.
        assertEquals(31.8f, detector.detect(440f).centsOffset, 0.1f)
    }
}
