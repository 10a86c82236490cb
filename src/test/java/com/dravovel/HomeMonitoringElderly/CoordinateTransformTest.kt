/*
 * Checks CoordinateTransform against worked values: the degree-minute conversion, a GPS to map to
 * GPS round trip within a metre, and the size of the forward shift near Beijing.
 */
package com.dravovel.HomeMonitoringElderly

import kotlin.math.cos
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CoordinateTransformTest {
    private val transform = CoordinateTransform()

    // metres between two lng, lat points a few kilometres apart
    private fun metres(a: List<Double>, b: List<Double>) =
        hypot((a[0] - b[0]) * cos(Math.toRadians(a[1])), a[1] - b[1]) * 111195.0

    @Test
    fun ddmmTurnsIntoDegrees() {
        val degrees = transform.ddmmtoddd(11623.1234, 3954.5678)
        // 116 + 23.1234/60 is exactly 116.38539, hence the tight tolerance.
        assertEquals(116.38539, degrees[0].toDouble(), 1e-9)
        // 39 + 54.5678/60 is 39.9094633…, so this check allows 1e-6.
        assertEquals(39.909463, degrees[1].toDouble(), 1e-6)
    }

    @Test
    fun bd09ToWgs84UndoesWgs84ToBd09WithinAMetre() {
        val gps = listOf(116.4, 39.9)
        val map = transform.wgs84ToBd09(gps[0], gps[1])
        assertTrue(metres(gps, transform.bd09ToWgs84(map[0], map[1])) < 1.0)
    }

    @Test
    fun beijingIsOffsetAFewHundredMetresOnTheMap() {
        // GCJ-02 moves Beijing some 500 m, BD-09 some 800 m more
        val gps = listOf(116.397128, 39.916527)
        val offset = metres(gps, transform.wgs84ToBd09(gps[0], gps[1]))
        // The range brackets the roughly 1.3 km shift, and the message shows the actual offset
        // when the check fails.
        assertTrue("$offset m", offset in 1000.0..1600.0)
    }
}
