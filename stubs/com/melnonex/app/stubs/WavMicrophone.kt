// Stand-in for the device's microphone, which these machines lack. Set as Robolectric's
// ShadowAudioRecord source (install), it serves the app's AudioRecord the given samples, or those
// of a WAV file, as floats in order and at the pace of a real microphone, then silence.
package com.melnonex.app.stubs

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSourceProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WavMicrophone(private val samples: FloatArray = FloatArray(0)) :
    AudioRecordSourceProvider, AudioRecordSource {

    // One stream for every AudioRecord: what plays while capture is stopped is not heard.
    private var position = 0

    fun install() = ShadowAudioRecord.setSourceProvider(this)

    override fun get(audioRecord: AudioRecord): AudioRecordSource = this

    @Synchronized
    override fun readInFloatArray(
        audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean
    ): Int {
        // A real microphone fills a 2048-sample read in about 46 ms.
        Thread.sleep(sizeInFloats * 1000L / SAMPLE_RATE)
        for (i in 0 until sizeInFloats) {
            audioData[offsetInFloats + i] = samples.getOrElse(position + i) { 0f }
        }
        position += sizeInFloats
        return sizeInFloats
    }

    companion object {
        const val SAMPLE_RATE = 44100

        /** The samples of a mono, 16-bit PCM WAV file at 44100 Hz, as sox or a recorder writes it. */
        fun readWav(file: File): FloatArray {
            val bytes = file.readBytes()
            val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            fun id(at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
            require(bytes.size >= 12 && id(0) == "RIFF" && id(8) == "WAVE") { "$file is no WAV file" }
            var at = 12
            while (at + 8 <= bytes.size) {
                val size = wav.getInt(at + 4)
                val body = at + 8
                when (id(at)) {
                    "fmt " -> require(
                        wav.getShort(body).toInt() == 1 && wav.getShort(body + 2).toInt() == 1 &&
                            wav.getInt(body + 4) == SAMPLE_RATE && wav.getShort(body + 14).toInt() == 16
                    ) { "$file is not mono 16-bit PCM at $SAMPLE_RATE Hz" }
                    "data" -> {
                        // A size of -1 or past the end, as a streamed WAV has, reads to the end.
                        val length = if (size in 0..bytes.size - body) size else bytes.size - body
                        return FloatArray(length / 2) { wav.getShort(body + 2 * it) / 32768f }
                    }
                }
                at = body + size + (size and 1)
            }
            error("$file has no data")
        }
    }
}
