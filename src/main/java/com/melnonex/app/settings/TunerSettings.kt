/*
 * Persists three tuner parameters, an RMS amplitude floor, a YIN threshold and the A4 reference
 * pitch, in a private SharedPreferences file. Each getter returns the stored value or its default,
 * and each setter clamps to the companion's range before writing asynchronously with apply().
 */
package com.melnonex.app.settings

import android.content.Context
import android.content.SharedPreferences

class TunerSettings(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Reads are not clamped, so only values written through the setter are sure to lie within
     * RMS_MIN..RMS_MAX; setting 0.5 stores 0.01.
     */
    var rmsThreshold: Float
        get() = prefs.getFloat(KEY_RMS_THRESHOLD, DEFAULT_RMS)
        set(value) { prefs.edit().putFloat(KEY_RMS_THRESHOLD, value.coerceIn(RMS_MIN, RMS_MAX)).apply() }

    var yinThreshold: Float
        get() = prefs.getFloat(KEY_YIN_THRESHOLD, DEFAULT_YIN)
        set(value) { prefs.edit().putFloat(KEY_YIN_THRESHOLD, value.coerceIn(YIN_MIN, YIN_MAX)).apply() }

    var referenceA4: Float
        get() = prefs.getFloat(KEY_REFERENCE_A4, DEFAULT_A4)
        set(value) { prefs.edit().putFloat(KEY_REFERENCE_A4, value.coerceIn(A4_MIN, A4_MAX)).apply() }

    companion object {
        private const val PREFS_NAME = "tuner_settings"
        private const val KEY_RMS_THRESHOLD = "rms_threshold"
        private const val KEY_YIN_THRESHOLD = "yin_threshold"
        private const val KEY_REFERENCE_A4 = "reference_a4"

        // RMS: amplitude floor in linear [0,1].
        const val DEFAULT_RMS = 0.00010f      // ~ -80 dBFS
        const val RMS_MIN: Float = 0.000001f  // ~ -120 dBFS, very sensitive
        const val RMS_MAX: Float = 0.0100f    // ~ -40 dBFS, strict

        // YIN threshold range.
        const val DEFAULT_YIN = 0.30f
        const val YIN_MIN = 0.05f
        const val YIN_MAX = 0.50f

        // A4 reference range in Hz.
        const val DEFAULT_A4 = 440.0f
        /**
         * Out-of-range requests snap to the nearest bound: 425 Hz is stored as 430, and 460 Hz as
         * 450.
         */
        const val A4_MIN = 430.0f
        const val A4_MAX = 450.0f
    }
}
