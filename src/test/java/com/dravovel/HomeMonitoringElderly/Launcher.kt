/*
 * Polls the running app every 100 ms. After idling the main looper, it builds one line from nine
 * text readings, the door switch and whether the warning is visible, and prints the line only when
 * it differs from the last one printed, so a quiet app prints a single line.
 */
package com.dravovel.HomeMonitoringElderly

import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's Run command: Robolectric hosts the app. This starts the manifest's launcher activity, keeps the main
 * looper turning for -Dseconds (60 by default) and prints the main screen's readings whenever they change.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val activity = launchMain()
        val readings = intArrayOf(
            R.id.stateValueTextView, R.id.batValueTextView, R.id.tempValueTextView, R.id.heartValueTextView,
            R.id.distanceValueTextView, R.id.lngValueTextView, R.id.latValueTextView, R.id.ch4ValueTextView,
            R.id.addressTextView
        )
        var shown = ""
        // Integer.getInteger reads -Dseconds and falls back to 60; multiplying by 1000L keeps the
        // product a Long.
        val end = System.currentTimeMillis() + Integer.getInteger("seconds", 60) * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = readings.joinToString("  ") {
                // The label is the view's resource entry name with "TextView" cut off, so
                // stateValueTextView prints as stateValue=….
                activity.resources.getResourceEntryName(it).removeSuffix("TextView") + "=" +
                        activity.findViewById<TextView>(it).text
            } + "  door=" + activity.findViewById<Switch>(R.id.doorSwitch1).isChecked +
                    "  warning=" + (activity.findViewById<View>(R.id.TextViewWarning).visibility == View.VISIBLE)
            // The first pass always prints, because shown starts empty.
            if (now != shown) {
                println("\n" + now)
                shown = now
            }
            Thread.sleep(100)
        }
    }
}
