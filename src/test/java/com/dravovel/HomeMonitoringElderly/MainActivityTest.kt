/*
 * Drives MainActivity end to end through a live broker. Each test launches the app, publishes
 * wearable or methane reports with Broker, and then checks texts, colours, the alarm dialog,
 * toasts, started intents and the commands published on cmd. The app's mqttClient is static on
 * MainActivity and outlives the activity, so tearDown disconnects it as well as the test's own
 * client.
 */
package com.dravovel.HomeMonitoringElderly

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val broker = Broker()
    private lateinit var activity: MainActivity

    @After
    fun tearDown() {
        broker.close()
        // runCatching covers tests that have already disconnected the app's client, where a second
        // disconnect can throw.
        if (::activity.isInitialized) runCatching { MainActivity.mqttClient.disconnect(null, null) }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun color(id: Int) = activity.findViewById<TextView>(id).currentTextColor
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun startConnectsWithARandomClientIdAndSubscribes() {
        val out = captureOut { activity = launchMain() }
        // The app prints its client id as "kotlin-client-" followed by 16 letters or digits; the
        // reconnection test reuses that id.
        assertTrue(out, Regex("clientId: kotlin-client-[A-Za-z0-9]{16}").containsMatchIn(out))
        assertEquals(1, logged("Subscribed to iot"))
    }

    @Test
    fun wearableReportIsShown() {
        activity = launchMain()
        // In arr, the second character marks the battery red, the third the temperature and the
        // fourth the distance, as the colour checks below show.
        broker.send(wearable(arr = "0101"))
        assertEquals("正常", text(R.id.stateValueTextView))
        // The percentage is padded to three characters, as in " 50 %", "  0 %" and "100 %".
        assertEquals(" 50 %", text(R.id.batValueTextView))
        assertEquals("36.5 度", text(R.id.tempValueTextView))
        assertEquals("72.0 BPM", text(R.id.heartValueTextView))
        assertEquals("120米", text(R.id.distanceValueTextView))
        // 11623.1234, 3954.5678 are 116.385390, 39.909463 (WGS-84), on the map 116.398009, 39.917174
        assertEquals("116.398009 E", text(R.id.lngValueTextView))
        assertEquals("39.917174 N", text(R.id.latValueTextView))
        assertEquals(Color.RED, color(R.id.batTextView))
        assertEquals(Color.BLACK, color(R.id.tempTextView))
        assertEquals(Color.RED, color(R.id.distanceTextView))
    }

    @Test
    fun specialReadingsShowTheirWords() {
        activity = launchMain()
        // A heart rate of -1 and a distance of 0 are codes that replace the number with a word.
        broker.send(wearable(heart = -1.0, distance = 0, arr = "0010"))
        assertEquals("请放入手指", text(R.id.heartValueTextView))
        assertEquals("未获取到经纬度", text(R.id.distanceValueTextView))
        // With state 0, the temperature flag alone turns the state text into the temperature
        // warning.
        assertEquals("温度异常", text(R.id.stateValueTextView))
        assertEquals(Color.RED, color(R.id.tempTextView))
        broker.send(wearable(heart = -2.0))
        assertEquals("正在测量", text(R.id.heartValueTextView))
    }

    @Test
    fun batteryIsClampedToItsRange() {
        activity = launchMain()
        broker.send(wearable(battery = 3200))
        // 3200 and 4200 fall outside the battery's range and are clamped to 0 and 100 rather than
        // shown as negative or above 100.
        assertEquals("  0 %", text(R.id.batValueTextView))
        broker.send(wearable(battery = 4200))
        assertEquals("100 %", text(R.id.batValueTextView))
    }

    @Test
    fun fallAndCallForHelpRaiseTheAlarmUntilStateZero() {
        activity = launchMain()
        val warning = activity.findViewById<TextView>(R.id.TextViewWarning)
        assertEquals(View.INVISIBLE, warning.visibility)

        // The alarm sound is observed only through the word "play" on standard output, hence the
        // capture.
        val raised = captureOut { broker.send(wearable(state = 1, lon = "0", lat = "0")) }
        assertEquals("跌倒", text(R.id.stateValueTextView))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("警报！", shadowOf(dialog).title)
        assertEquals("检测到跌倒！\n请立即处理！", shadowOf(dialog).message)
        assertEquals(View.VISIBLE, warning.visibility)
        assertTrue(raised, raised.contains("play"))

        // A call for help while the fall alarm stands replaces the dialog's message.
        broker.send(wearable(state = 2, lon = "0", lat = "0"))
        assertEquals("手动呼救", text(R.id.stateValueTextView))
        assertEquals("接收到手动呼救！\n请立即处理！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val dropped = captureOut { broker.send(wearable(state = 0, lon = "0", lat = "0")) }
        // Only state 0 ends the alarm: it dismisses the dialog, hides the warning and prints
        // "pause".
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(View.INVISIBLE, warning.visibility)
        assertTrue(dropped, dropped.contains("pause"))
    }

    @Test
    fun methaneReportShowsPpmByFlagAndTheDoor() {
        activity = launchMain()
        val door = activity.findViewById<Switch>(R.id.doorSwitch1)
        // A methane report carries ch4, door and flag instead of the wearable fields. Flag 1
        // colours the reading red, flag 2 orange (0xFFFFA500) and flag 0 black.
        broker.send("""{"id":"ch4-1","data":{"ch4":120,"door":1,"flag":1}}""")
        assertEquals("120 ppm", text(R.id.ch4ValueTextView))
        assertEquals(Color.RED, color(R.id.ch4ValueTextView))
        assertTrue(door.isChecked)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.TextViewWarning).visibility)
        // a normal wearable report leaves the methane alarm standing
        broker.send(wearable())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.TextViewWarning).visibility)

        broker.send("""{"id":"ch4-1","data":{"ch4":300,"door":1,"flag":2}}""")
        assertEquals(0xFFFFA500.toInt(), color(R.id.ch4ValueTextView))

        broker.send("""{"id":"ch4-1","data":{"ch4":5,"door":0,"flag":0}}""")
        assertEquals("5 ppm", text(R.id.ch4ValueTextView))
        // Only flag 0 clears the methane alarm, as the warning check below shows.
        assertEquals(Color.BLACK, color(R.id.ch4ValueTextView))
        assertFalse(door.isChecked)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.TextViewWarning).visibility)
    }

    @Test
    fun doorSwitchPublishesTheDoorCommand() {
        activity = launchMain()
        // Each click toggles the switch and publishes its new state. Door commands have no
        // trailing newline, unlike the threshold commands.
        click(R.id.doorSwitch1)
        assertEquals(listOf("DOOR=1"), broker.nextCommands(1))
        assertEquals("开门", ShadowToast.getTextOfLatestToast())
        click(R.id.doorSwitch1)
        assertEquals(listOf("DOOR=0"), broker.nextCommands(1))
        assertEquals("关门", ShadowToast.getTextOfLatestToast())
        // waitForCompletion makes the client disconnected before the click, so the failure toast
        // is certain.
        MainActivity.mqttClient.disconnect(null, null).waitForCompletion()
        click(R.id.doorSwitch1)
        assertEquals("发送失败，请检查网络连接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun malformedMessageIsLoggedAndIgnored() {
        activity = launchMain()
        // The first message is JSON but has no data and the second is not JSON at all; each logs
        // the parse error once.
        broker.send("""{"id":"dev1"}""")
        broker.send("not json")
        // Both were received, because send waited on their receive log, and neither stopped the
        // later report from being shown.
        assertEquals(2, ShadowLog.getLogs().count { it.msg == "JSON parsing error" })
        broker.send(wearable())
        assertEquals("正常", text(R.id.stateValueTextView))
    }

    @Test
    fun reconnectsAndSubscribesAgainWhenTheConnectionIsLost() {
        val out = captureOut { activity = launchMain() }
        // A second client with the same id makes the broker drop the app's connection.
        val clientId = Regex("clientId: (kotlin-client-\\w{16})").find(out)!!.groupValues[1]
        // a second client with the app's id makes the broker drop the app's connection
        Broker(clientId).close()
        // A second "Subscribed to iot" shows that reconnecting also subscribes again; without
        // that, no further report would arrive.
        idleUntil { logged("Subscribed to iot") == 2 }
        broker.send(wearable(battery = 4100))
        assertEquals("100 %", text(R.id.batValueTextView))
        // the alarm dialog of the new connection belongs to the screen's window
        broker.send(wearable(state = 1, lon = "0", lat = "0"))
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().window!!.attributes.token)
    }

    @Test
    fun addressQueryShowsTheNearestPlace() {
        activity = launchMain()
        broker.send(wearable())
        click(R.id.addressQueryButton)
        // The placeholder is set at once on the UI thread, and the answer arrives later from the
        // background request.
        assertEquals("正在查询......", text(R.id.addressTextView))
        idleUntil { text(R.id.addressTextView) != "正在查询......" }
        assertEquals("北京市东城区长安街天安门", text(R.id.addressTextView))
    }

    @Test
    fun addressQueryShowsTheServiceErrorAndNothingWhenNoPlaceIsNear() {
        activity = launchMain()
        // 9954.5678 converts to about 99.91°N, beyond 90, so the service refuses the location and
        // the screen shows its error text instead of a place.
        broker.send(wearable(lat = "9954.5678"))
        click(R.id.addressQueryButton)
        idleUntil { text(R.id.addressTextView) != "正在查询......" }
        assertEquals("参数错误，纬度超出范围", text(R.id.addressTextView))

        // 110°E, 30°N has no place near it, so the answer holds no place and the text ends up
        // empty.
        broker.send(wearable(lon = "11000.0000", lat = "3000.0000"))
        click(R.id.addressQueryButton)
        idleUntil { text(R.id.addressTextView) != "正在查询......" }
        assertEquals("", text(R.id.addressTextView))
    }

    @Test
    fun failedRequestAnswersEmpty() {
        // Nothing listens on port 1, so the connection is refused and MyRequest returns "".
        assertEquals("", MyRequest()["http://127.0.0.1:1/ws/geocoder/v1/"])
    }

    @Test
    fun mapButtonStartsNavigationToThePosition() {
        activity = launchMain()
        broker.send(wearable())
        click(R.id.mapButton)
        val uri = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("baidumap", uri.scheme)
        assertEquals("/navi", uri.path)
        assertEquals("bd09ll", uri.getQueryParameter("coord_type"))
        assertEquals("com.dravovel.HomeMonitoringElderly", uri.getQueryParameter("src"))
        // The location parameter is latitude first, then longitude, in BD-09.
        val (lat, lng) = uri.getQueryParameter("location")!!.split(",").map { it.toDouble() }
        assertEquals(39.917174, lat, 1e-6)
        assertEquals(116.398009, lng, 1e-6)
        // no app takes the map scheme
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        click(R.id.mapButton)
        assertEquals("请先安装百度地图", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAPositionAddressAndMapAskToWait() {
        activity = launchMain()
        // A position of 0, 0 counts as having no satellite fix; it is still shown, as 0.000000.
        broker.send(wearable(lon = "0", lat = "0"))
        assertEquals("0.000000 E", text(R.id.lngValueTextView))
        click(R.id.addressQueryButton)
        assertEquals("正在搜星\n请稍后查询!", ShadowToast.getTextOfLatestToast())
        assertEquals("", text(R.id.addressTextView))
        // Resetting the toasts makes sure the next check sees the map button's own toast and not
        // the address button's.
        ShadowToast.reset()
        click(R.id.mapButton)
        assertEquals("正在搜星\n请稍后查询!", ShadowToast.getTextOfLatestToast())
        // Without a fix, the map button starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
