package com.melnonex.app.audio

import kotlin.math.sqrt

/**
 * YIN pitch detection algorithm.
 *
 * Minimises the cumulative mean normalized difference function and refines the
 * lag with parabolic interpolation.
 *
 * @param sampleRate sample rate of the input buffers
 */
class YinPitchDetector(private val sampleRate: Int = 44100) {

    // Thresholds — tune these if detection is too noisy/sensitive
    var threshold: Float     = 0.30f   // YIN CMNDF threshold (lower = stricter)
    var rmsThreshold: Float  = 0.0001f // Minimum signal level to attempt detection

    /**
     * Detect fundamental frequency from a PCM float buffer.
     * Returns null if no pitch is detected (silence / noise).
     */
    fun detectPitch(buffer: FloatArray): Float? {
        // Lags run up to halfSize - 1 and the inner loop reads buffer[i + tau] with i < halfSize,
        // so no read passes the buffer end. For a 2048 chunk the largest lag is 1023, about 43 Hz.
        val halfSize = buffer.size / 2

        // Quick RMS silence gate
        if (rms(buffer) < rmsThreshold) return null

        val cmndf  = cumulativeMeanNormalizedDifference(buffer, halfSize)
        val tau    = findThresholdTau(cmndf, halfSize) ?: return null
        val better = parabolicInterpolation(cmndf, tau)

        // Example: a lag of 100.0 gives 44100 / 100 = 441 Hz. The 60–1400 Hz band keeps lags
        // between 31.5 and 735.
        val freq = sampleRate / better
        // Reject frequencies outside 60–1400 Hz
        return if (freq < 60f || freq > 1400f) null else freq
    }

    private fun rms(buffer: FloatArray): Float {
        var sum = 0f
        for (s in buffer) sum += s * s
        return sqrt(sum / buffer.size)
    }

    /**
     * Compute Cumulative Mean Normalized Difference Function.
     * d'(τ) = d(τ) / [(1/τ) Σ_{j=1}^{τ} d(j)]
     */
    private fun cumulativeMeanNormalizedDifference(buffer: FloatArray, halfSize: Int): FloatArray {
        val cmndf = FloatArray(halfSize)
        cmndf[0] = 1f

        var runningSum = 0f
        // Cost grows with halfSize squared: about 16.8 million multiply-adds for the 8192-sample
        // ring.
        for (tau in 1 until halfSize) {
            var diff = 0f
            for (i in 0 until halfSize) {
                // Sum of squared differences at lag τ
                val d = buffer[i] - buffer[i + tau]
                diff += d * d
            }
            runningSum += diff
            // diff * tau / runningSum equals d(τ) over the mean of d(1..τ). The zero check covers
            // differences that are all zero so far, as in a constant signal.
            cmndf[tau] = if (runningSum == 0f) 1f else (diff * tau / runningSum)
        }
        return cmndf
    }

    /**
     * Find the first τ where CMNDF dips below [threshold].
     * Scans from τ=2.
     */
    private fun findThresholdTau(cmndf: FloatArray, halfSize: Int): Int? {
        // Lags 0 and 1 are never returned, which keeps tau - 1 valid for the interpolation.
        var tau = 2
        while (tau < halfSize) {
            if (cmndf[tau] < threshold) {
                // Walk forward to find local minimum
                while (tau + 1 < halfSize && cmndf[tau + 1] < cmndf[tau]) tau++
                return tau
            }
            tau++
        }
        return null  // no pitch found below threshold
    }

    /**
     * Parabolic interpolation around the found minimum.
     * Returns a fractional tau (sub-sample precision).
     */
    private fun parabolicInterpolation(cmndf: FloatArray, tau: Int): Float {
        if (tau < 1 || tau >= cmndf.size - 1) return tau.toFloat()

        val s0 = cmndf[tau - 1]
        val s1 = cmndf[tau]
        val s2 = cmndf[tau + 1]

        // Parabola vertex formula
        val denom = 2f * (2f * s1 - s2 - s0)
        // Three equal points have no vertex, so the integer lag is kept.
        if (denom == 0f) return tau.toFloat()

        // Example: s0 = 0.3, s1 = 0.1, s2 = 0.2 gives denom = -0.6 and a shift of +0.17 toward the
        // lower neighbour.
        return tau + (s2 - s0) / denom
    }
}
