package com.melnonex.app.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import com.melnonex.app.model.NoteDetector
import com.melnonex.app.model.TunerState
import com.melnonex.app.settings.TunerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Captures audio from the microphone and detects the pitch:
 *
 *  1. Each chunk is run through YIN on its own.
 *  2. If the chunk yields no pitch, YIN runs again on a ring buffer holding the
 *     last 4 chunks (8192 samples ≈ 186 ms), in time order.
 *  3. 3-frame hysteresis: a newly detected note must appear in 3 consecutive frames
 *     before the display switches, eliminating single-frame glitches.
 */
class AudioCaptureManager(
    private val context: Context,
    private val settings: TunerSettings
) {
    companion object {
        private const val SAMPLE_RATE = 44100
        // 2048 samples ≈ 46 ms per chunk
        private const val CHUNK_SIZE  = 2048
        // Ring = 4 chunks = 8192 samples ≈ 186 ms.
        private const val RING_CHUNKS = 4
    }

    private var audioRecord: AudioRecord? = null
    private var captureJob: Job? = null
    private var scope: CoroutineScope? = null

    private val pitchDetector = YinPitchDetector(SAMPLE_RATE)
    private val noteDetector  = NoteDetector()

    private val _state = MutableStateFlow(TunerState())
    val state: StateFlow<TunerState> = _state.asStateFlow()

    fun start() {
        // Repeated start calls while capture runs are ignored, so only one AudioRecord and one
        // loop exist at a time.
        if (captureJob?.isActive == true) return

        val hasPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) return

        pitchDetector.rmsThreshold = settings.rmsThreshold
        pitchDetector.threshold    = settings.yinThreshold
        noteDetector.referenceA4   = settings.referenceA4

        // Use at least 32KB for the internal AudioRecord buffer
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT
        )
        // Four bytes per float sample, so 2048 * 4 * 4 = 32768 bytes holds 8192 samples, the same
        // span as the ring.
        val bufferSize = maxOf(minBuf, CHUNK_SIZE * RING_CHUNKS * 4)

        audioRecord = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
                bufferSize
            )
        } catch (e: SecurityException) { return }

        // Construction can yield an uninitialized recorder instead of throwing; it is released
        // here and start returns without setting isActive.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord?.release()
            audioRecord = null
            return
        }

        audioRecord?.startRecording()
        _state.value = _state.value.copy(isActive = true)

        // A fresh scope on every start; stop cancels and drops it.
        scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        captureJob = scope?.launch {
            val chunk    = FloatArray(CHUNK_SIZE)
            val ring     = FloatArray(CHUNK_SIZE * RING_CHUNKS)
            // Index of the chunk slot written next, which is also the oldest slot. The ring starts
            // zero-filled, so the first three fallbacks include silence.
            var ringPos  = 0

            // Hysteresis
            var confirmCount   = 0
            var lastNoteName   = ""
            var lastNoteOctave = 0
            // Last note that passed the 3-frame check; it stays on screen while a different note
            // is still being confirmed.
            var displayState: TunerState? = null

            // Live settings
            var lastRms   = settings.rmsThreshold
            var lastYin   = settings.yinThreshold
            var lastRef   = settings.referenceA4

            while (isActive) {
                // Apply setting changes live
                settings.rmsThreshold.let { if (it != lastRms) { pitchDetector.rmsThreshold = it; lastRms = it } }
                settings.yinThreshold.let { if (it != lastYin) { pitchDetector.threshold     = it; lastYin = it } }
                settings.referenceA4 .let { if (it != lastRef) { noteDetector.referenceA4    = it; lastRef = it } }

                // Blocks until the chunk is read. Gives -1 once stop has dropped audioRecord, and
                // non-positive results leave the state untouched; a read that stop() did not
                // interrupt is dropped where the state is published.
                val read = audioRecord?.read(chunk, 0, CHUNK_SIZE, AudioRecord.READ_BLOCKING) ?: -1

                if (read > 0) {
                    // Write chunk into ring at current write position
                    System.arraycopy(chunk, 0, ring, ringPos * CHUNK_SIZE, CHUNK_SIZE)
                    // Cycles 0, 1, 2, 3, 0.
                    ringPos  = (ringPos + 1) % RING_CHUNKS

                    // Try the single chunk first; fall back to the full ring if it gives no pitch.
                    val freq = pitchDetector.detectPitch(chunk)
                        ?: pitchDetector.detectPitch(buildMergedBuffer(ring, ringPos))

                    val next = if (freq != null) {
                        val raw = noteDetector.detect(freq)

                        if (raw.noteName == lastNoteName && raw.octave == lastNoteOctave) {
                            confirmCount++
                        } else {
                            lastNoteName   = raw.noteName
                            lastNoteOctave = raw.octave
                            confirmCount   = 1
                        }

                        when {
                            // The third matching frame shows and stores the note. Before that the
                            // previous confirmed note stays; with none, e.g. right after silence,
                            // the raw note shows at once.
                            confirmCount >= 3  -> { displayState = raw; raw }
                            displayState != null -> displayState
                            else               -> raw
                        }
                    } else {
                        // A pitchless frame clears the hysteresis, so the next note counts from 1
                        // and no confirmed note is held over.
                        confirmCount   = 0
                        lastNoteName   = ""
                        displayState   = null
                        _state.value.copy(detectedFrequency = null, noteName = "--", centsOffset = 0f, isActive = true)
                    }
                    // A read still in flight when stop() ran ends after its reset: once cancelled, the
                    // loop publishes nothing, and the compare-and-set keeps a reset made meanwhile.
                    _state.update { if (isActive) next else it }
                }
            }
        }
    }

    /**
     * Returns a merged buffer of [nextPos..end] + [0..nextPos) from the ring.
     * This gives YIN a contiguous, temporally correct window.
     */
    private fun buildMergedBuffer(ring: FloatArray, nextPos: Int): FloatArray {
        val merged = FloatArray(ring.size)
        // Example with nextPos = 1: tail = 8192 - 2048 = 6144, so slots 1..3 come first and slot
        // 0, the newest, comes last. With nextPos = 0 the ring copies in order and the second copy
        // is empty.
        val tail = ring.size - nextPos * CHUNK_SIZE
        System.arraycopy(ring, nextPos * CHUNK_SIZE, merged, 0, tail)
        System.arraycopy(ring, 0, merged, tail, nextPos * CHUNK_SIZE)
        return merged
    }

    fun stop() {
        // The job is cancelled before the recorder is stopped and released.
        captureJob?.cancel()
        captureJob = null
        // AudioRecord.stop throws IllegalStateException on a recorder that is not recording; that
        // case is ignored.
        try { audioRecord?.stop() } catch (_: IllegalStateException) {}
        audioRecord?.release()
        audioRecord = null
        scope?.cancel()
        scope = null
        // A full reset to defaults rather than a copy, so no stale note survives a stop.
        _state.value = TunerState()
    }
}
