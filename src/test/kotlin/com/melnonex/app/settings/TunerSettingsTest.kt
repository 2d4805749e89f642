/*
 * Checks that the TunerSettings setters clamp out-of-range values to the nearest end of each
 * range.
 */
package com.melnonex.app.settings

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunerSettingsTest {

    @Test
    fun clampsValuesOutsideTheirRangeWhenSaving() {
        val settings = TunerSettings(ApplicationProvider.getApplicationContext())
        settings.rmsThreshold = 0.5f
        settings.yinThreshold = 0f
        settings.referenceA4 = 500f
        // 0.5 is above the RMS maximum of 0.01, 0 is below the YIN minimum of 0.05, and 500 is
        // above the 450 Hz reference maximum.
        assertEquals(listOf(0.01f, 0.05f, 450f), listOf(settings.rmsThreshold, settings.yinThreshold, settings.referenceA4))
    }
}
