/*
 * Holds one tuner reading; the defaults describe an idle display.
 */
package com.melnonex.app.model

data class TunerState(
    val detectedFrequency: Float? = null,
    val noteName: String = "--",
    val octave: Int = 0,
    val centsOffset: Float = 0f,
    val isActive: Boolean = false
)
