/*
 * Tests the threshold screen. It is opened from MainActivity's button, so it starts from the
 * intent the app itself builds. The spinner picks one of four field groups; Accept checks each
 * field's range and publishes one command per valid field on cmd, where Broker collects them. The
 * fence switch publishes immediately. The map picker's WebView calls back through the
 * AndroidInterface object, whose methods these tests call directly.
 */
package com.dravovel.HomeMonitoringElderly

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModifyThresholdActivityTest {
    private val broker = Broker()
    private lateinit var activity: ModifyThresholdActivity

    /** Opens the threshold screen from the main screen's button, as the carer does. */
    private fun open(): ModifyThresholdActivity {
        val main = launchMain()
        main.findViewById<View>(R.id.modifyThresholdButton).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ModifyThresholdActivity::class.java.name, intent.component!!.className)
        // Robolectric records the started intent but launches nothing, so the activity is built
        // here from that same intent.
        activity = Robolectric.buildActivity(ModifyThresholdActivity::class.java, intent).setup().get()
        return activity
    }

    @After
    fun tearDown() {
        broker.close()
        // Every test calls open(), so the app's client always exists here; runCatching covers
        // tests that disconnected it already.
        runCatching { MainActivity.mqttClient.disconnect(null, null) }
    }

    private fun choose(item: Int) {
        activity.findViewById<Spinner>(R.id.spinnerId).setSelection(item)
        // A condition that is already true idles the looper once, which lets the spinner's
        // selection callback run.
        idleUntil { true }
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun accept() = activity.findViewById<View>(R.id.thresholdButton).performClick()
    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility
    private val webView get() = activity.findViewById<WebView>(R.id.mapWebView)

    @Test
    fun thresholdButtonOpensTheScreenAndUpClosesIt() {
        open()
        // This is the action bar's Up item, android.R.id.home.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachSpinnerItemShowsItsOwnFields() {
        open()
        val groups = intArrayOf(R.id.setTempLayout, R.id.setBatLayout, R.id.setCh4Layout, R.id.setMapLayout)
        for (item in groups.indices) {
            choose(item)
            // Exactly one group is VISIBLE and the rest are GONE, so hidden groups take no space.
            val expected = IntArray(groups.size) { if (it == item) View.VISIBLE else View.GONE }
            assertArrayEquals(expected, IntArray(groups.size) { visibility(groups[it]) })
        }
    }

    @Test
    fun temperatureSendsHighThenLow() {
        open()
        choose(0)
        type(R.id.thresholdEditTextNumberTempH, "38")
        type(R.id.thresholdEditTextNumberTempL, "35")
        accept()
        // The high bound is sent before the low one, each as its own message ending in a newline.
        assertEquals(listOf("HMTH=38\n", "HMTL=35\n"), broker.nextCommands(2))
    }

    /** What Accept sends with value in the field of the spinner's item. */
    private fun acceptOne(item: Int, field: Int, value: String): String {
        open()
        choose(item)
        type(field, value)
        accept()
        return broker.nextCommands(1)[0]
    }

    @Test
    fun batterySendsItsLowBound() = assertEquals("HBTL=20\n", acceptOne(1, R.id.thresholdEditTextNumberBat, "20"))

    @Test
    fun methaneSendsItsBound() = assertEquals("HCH=1000\n", acceptOne(2, R.id.thresholdEditTextNumberCh4, "1000"))

    @Test
    fun acceptWhileDisconnectedShowsTheFailure() {
        open()
        MainActivity.mqttClient.disconnect(null, null).waitForCompletion()
        choose(1)
        type(R.id.thresholdEditTextNumberBat, "20")
        accept()
        assertEquals("发送失败，请检查网络连接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rangeEdgesAreCheckedAndABadBoundIsNotSent() {
        open()
        choose(0)
        type(R.id.thresholdEditTextNumberTempH, "")
        type(R.id.thresholdEditTextNumberTempL, "1")
        // The high field is empty, so it gets the error toast, yet the valid low bound 1 is still
        // sent; each field is checked and sent on its own.
        accept()
        assertTrue(ShadowToast.showedToast("温度阈值有误\n请重新输入!"))
        type(R.id.thresholdEditTextNumberTempH, "51")
        type(R.id.thresholdEditTextNumberTempL, "50")
        // 51 is rejected while 50 as a low bound is sent.
        accept()
        type(R.id.thresholdEditTextNumberTempH, "50")
        type(R.id.thresholdEditTextNumberTempL, "0")
        // 50 as a high bound is sent while 0 as a low bound is rejected, so both ends of 1 to 50
        // are accepted, as far as these values show.
        accept()
        assertEquals(listOf("HMTL=1\n", "HMTL=50\n", "HMTH=50\n"), broker.nextCommands(3))

        choose(1)
        // 4 and 81 fall just outside 5 to 80, and 99999999999 is beyond Int; all three give the
        // toast instead of a crash.
        for (bound in listOf("4", "81", "99999999999", "5", "80")) {
            type(R.id.thresholdEditTextNumberBat, bound)
            accept()
        }
        assertTrue(ShadowToast.showedToast("电量阈值有误\n请重新输入!"))
        assertEquals(listOf("HBTL=5\n", "HBTL=80\n"), broker.nextCommands(2))

        choose(2)
        // Methane accepts 1 to 5000 inclusive.
        for (bound in listOf("0", "5001", "1", "5000")) {
            type(R.id.thresholdEditTextNumberCh4, bound)
            accept()
        }
        assertTrue(ShadowToast.showedToast("范围有误\n请重新输入!"))
        assertEquals(listOf("HCH=1\n", "HCH=5000\n"), broker.nextCommands(2))
        // Nothing beyond the valid bounds was published.
        assertTrue(broker.commands.isEmpty())
    }

    @Test
    fun fenceSendsTheGpsPointAndSwitchingOffDisablesIt() {
        open()
        choose(3)
        val fields = intArrayOf(R.id.mapLonLayout, R.id.mapLatLayout, R.id.mapRangeLayout)
        val switch = activity.findViewById<View>(R.id.mapSwitch1)
        // Switching the fence on only shows the fields and a prompt. It publishes nothing, or the
        // next command taken below would not be HFRM.
        switch.performClick()
        assertEquals("请设置电子围栏", ShadowToast.getTextOfLatestToast())
        fields.forEach { assertEquals(View.VISIBLE, visibility(it)) }

        // the map's point for GPS 116.4, 39.9
        type(R.id.thresholdEditTextNumberMapLng, "116.412628")
        type(R.id.thresholdEditTextNumberMapLat, "39.907734")
        type(R.id.thresholdEditTextNumberMap, "300")
        accept()
        // The command is HFRM=lng,lat,radius, with whitespace trimmed. The fields hold map
        // coordinates, but the command carries them converted back to GPS.
        val (lng, lat, radius) = broker.nextCommands(1)[0].removePrefix("HFRM=").trim().split(",")
        assertEquals(116.4, lng.toDouble(), 1e-5)
        // 1e-5 degrees is about a metre, which is within the inverse transform's precision.
        assertEquals(39.9, lat.toDouble(), 1e-5)
        assertEquals("300", radius)

        // "." can't be read as a number, so the fence is refused.
        type(R.id.thresholdEditTextNumberMapLat, ".")
        accept()
        assertEquals("电子围栏有误\n请重新输入!", ShadowToast.getTextOfLatestToast())
        type(R.id.thresholdEditTextNumberMapLat, "39.907734")
        for (radius in listOf("0", "99999999999")) {
            // Resetting the toasts makes each radius produce its own toast; 0 and a value beyond
            // Int are both refused.
            ShadowToast.reset()
            type(R.id.thresholdEditTextNumberMap, radius)
            accept()
            assertEquals("电子围栏有误\n请重新输入!", ShadowToast.getTextOfLatestToast())
        }

        // Switching off publishes HMFRF=0, with no newline, and hides the fields again.
        switch.performClick()
        assertEquals(listOf("HMFRF=0"), broker.nextCommands(1))
        fields.forEach { assertEquals(View.GONE, visibility(it)) }
    }

    @Test
    fun mapPickerShowsTheCurrentPositionAndFillsTheFields() {
        open()
        // The permission and the last GPS fix must be in place before the picker asks for a
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = Location(LocationManager.GPS_PROVIDER).apply { longitude = 116.4; latitude = 39.9 }
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)

        activity.findViewById<View>(R.id.mapChooseButton).performClick()
        assertEquals("file:///android_asset/map_picker.html", shadowOf(webView).lastLoadedUrl)
        // The page's JavaScript bridge is the activity's WebAppInterface; calling it directly acts
        // as the page would.
        val page = shadowOf(webView).getJavascriptInterface("AndroidInterface") as ModifyThresholdActivity.WebAppInterface
        // The position arrives through a listener posted to the main looper, hence the idle before
        // the check.
        page.onloadfinish()
        idleUntil { true }
        val map = CoordinateTransform().wgs84ToBd09(116.4, 39.9)
        // The circle is centred on the map point for the GPS fix, longitude first, with a default
        // radius of 500.
        assertEquals("javascript:drawCircle(${map[0]}, ${map[1]},500)", shadowOf(webView).lastEvaluatedJavascript)

        // The chosen point's strings are copied into the fields unchanged, after one idle.
        page.onLocationSelected("116.41", "39.91")
        idleUntil { true }
        assertEquals("116.41", activity.findViewById<EditText>(R.id.thresholdEditTextNumberMapLng).text.toString())
        assertEquals("39.91", activity.findViewById<EditText>(R.id.thresholdEditTextNumberMapLat).text.toString())

        // Typing a radius redraws the circle at once, without pressing Accept.
        type(R.id.thresholdEditTextNumberMap, "800")
        assertEquals("javascript:setCircle(800)", shadowOf(webView).lastEvaluatedJavascript)
        type(R.id.thresholdEditTextNumberMap, "8a")
        // A non-digit is flagged on the field itself rather than by a toast.
        assertEquals("仅允许输入数字", activity.findViewById<EditText>(R.id.thresholdEditTextNumberMap).error)
    }

    @Test
    fun mapPickerWithoutAPositionOrPermission() {
        open()
        activity.findViewById<View>(R.id.mapChooseButton).performClick()
        val page = shadowOf(webView).getJavascriptInterface("AndroidInterface") as ModifyThresholdActivity.WebAppInterface
        // Without the permission, the page-ready callback asks for fine location instead of
        // reading a position.
        page.onloadfinish()
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        page.onloadfinish()
        idleUntil { true }
        // With the permission granted but no last known fix, the result is null and the user sees
        // this toast.
        assertEquals("无法获取位置", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backStepsBackInTheMapPageFirst() {
        open()
        activity.findViewById<View>(R.id.mapChooseButton).performClick()
        // the page has gone on from where it was loaded
        shadowOf(webView).pushEntryToHistory("file:///android_asset/map_picker.html")
        // With two history entries, the WebView can go back once.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/map_picker.html#picked")
        // The first back press steps back in the page instead of closing the screen.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // With no page history left, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
