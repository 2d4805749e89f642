/*
 * Runs AudioCaptureManager with no activity and checks the state it publishes after each
 * 2048-sample chunk of tone. statesAfterEachChunk wraps WavMicrophone in a ShadowAudioRecord
 * source that records the manager's state at the start of every read. Each recorded state
 * therefore reflects the chunks read before it.
 */
package com.melnonex.app.audio

import android.Manifest
import android.app.Application
import android.media.AudioRecord
import androidx.test.core.app.ApplicationProvider
import com.melnonex.app.model.TunerState
import com.melnonex.app.settings.TunerSettings
import com.melnonex.app.stubs.WavMicrophone
import com.melnonex.app.tone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AudioCaptureManagerTest {

    /**
     * One second of tone, cut or zero-padded to count chunks of 2048 samples; chunks(110f, 4) is
     * 8192 samples.
     */
    private fun chunks(hz: Float, count: Int) = tone(hz, 1f).copyOf(2048 * count)

    /** The state shown after each chunk of [samples] that the capture loop has read. */
    private fun statesAfterEachChunk(samples: FloatArray, chunks: Int): List<TunerState> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val manager = AudioCaptureManager(app, TunerSettings(app))
        val microphone = WavMicrophone(samples)
        // Each read comes after the loop has published what the chunk before gave.
        val seen = CopyOnWriteArrayList<TunerState>()
        ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
            object : AudioRecordSource {
                override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                    seen += manager.state.value
                    return microphone.readInFloatArray(data, offset, size, blocking)
                }
            }
        }
        manager.start()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls until chunks + 1 states are recorded or 10 seconds pass. The extra read is the one
        // that captures the state after the last chunk.
        while (seen.size <= chunks && System.currentTimeMillis() < deadline) Thread.sleep(10)
        manager.stop()
        // The first entry is the state before any chunk, so it is dropped. Entry k then follows
        // chunk k + 1.
        return seen.drop(1).take(chunks)
    }

    @Test
    fun aNewNoteShowsOnlyOnItsThirdMatchingFrame() {
        // The E chunks are the fifth to eighth, and E first shows after the seventh, its third
        // frame.
        val notes = statesAfterEachChunk(chunks(110f, 4) + chunks(82.41f, 4), 8).map { it.noteName }
        // After silence the first note shows at once; E then waits for three frames.
        assertEquals(listOf("A", "A", "A", "A", "A", "A", "E", "E"), notes)
    }

    @Test
    fun aChunkWithoutPitchFallsBackToTheRing() {
        // states[3] follows the first silent chunk and must still show A near 110 Hz. After five
        // silent chunks, the note must be cleared.
        val states = statesAfterEachChunk(chunks(110f, 3) + FloatArray(2048 * 5), 8)
        assertEquals("A", states[3].noteName)
        assertEquals(110f, states[3].detectedFrequency!!, 0.5f)
        assertEquals(null to "--", states.last().let { it.detectedFrequency to it.noteName })
    }
}
