/*
 * Shared plumbing for the Robolectric tests. It starts the app through the manifest's launcher
 * intent and synchronises with the app only through the log lines it writes. It captures standard
 * output and runs the test's own MQTT client on the broker named by the mqttServer system
 * property. Waiting always means idling the main looper in a loop until a condition holds, so each
 * helper returns only once the app has acted.
 */
package com.dravovel.HomeMonitoringElderly

import android.app.Activity
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// 测试共用：像桌面启动器那样启动应用，并在 mqttServer 指向的 broker 上收发

/** Starts the manifest's launcher activity, as the launcher does, and returns it once it has subscribed. */
fun launchMain(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    // This fails at once if the manifest declares no launcher activity.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    // This throws ClassCastException if the launcher activity is not MainActivity.
    val activity = Robolectric.buildActivity(activityClass, intent).setup().get() as MainActivity
    // Waiting for exactly one subscription means the app has connected and subscribed to iot
    // before any test publishes.
    idleUntil { logged("Subscribed to iot") == 1 }
    return activity
}

/** How often the app has logged msg. */
fun logged(msg: String) = ShadowLog.getLogs().count { it.msg == msg }

/** Turns the main looper until condition holds, for 10 s at most. */
fun idleUntil(condition: () -> Boolean) {
    // The deadline is wall-clock time. Because the condition is checked after idling, even a
    // condition that already holds lets the looper run once; the spinner helper relies on that.
    val end = System.currentTimeMillis() + 10000
    while (true) {
        // This runs every task queued on the main looper, so work the app hands to the UI thread
        // happens here.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        // The sleep gives MQTT and HTTP threads time to deliver before the next idle.
        Thread.sleep(20)
    }
}

/** What block prints on System.out. */
fun captureOut(block: () -> Unit): String {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // Autoflush keeps each println in the buffer at once.
    System.setOut(PrintStream(out, true))
    try {
        block()
    } finally {
        // Standard output is restored even when block throws, so a failing test doesn't swallow
        // later output.
        System.setOut(stdout)
    }
    return out.toString()
}

/** A wearable report as the device sends it, the example in shared/PROJECT.md with the given changes. */
fun wearable(
    state: Int = 0, heart: Double = 72.0, battery: Int = 3700, distance: Int = 120,
    lon: String = "11623.1234", lat: String = "3954.5678", flag: Int = 0, arr: String = "0000"
) = """{"id":"dev1","data":{"state":$state,"temp":36.5,"heart":$heart,"battery":$battery,""" +
        """"distance":$distance,"lon":"$lon","lat":"$lat","flag":$flag,"arr":"$arr"}}"""

/** The test's own client on the broker: sends on the iot topic and collects what arrives on the cmd topic. */
class Broker(clientId: String = MqttClient.generateClientId()) : AutoCloseable {
    /**
     * MemoryPersistence keeps in-flight messages in memory only, so nothing is written to disk.
     */
    private val client = MqttClient(System.getProperty("mqttServer"), clientId, MemoryPersistence())
    val commands = LinkedBlockingQueue<String>()

    init {
        client.connect()
        // The listener runs on Paho's thread, which is why commands is a blocking queue that the
        // test thread can read.
        client.subscribe("cmd") { _, message -> commands.add(String(message.payload)) }
    }

    /** Publishes a report on the iot topic and returns once the app has handled it. */
    fun send(report: String) {
        // Counting before publishing lets a report identical to an earlier one still be waited
        // for.
        val before = logged("Receive message: $report")
        client.publish("iot", MqttMessage(report.toByteArray()))
        // The app logs every payload it receives as "Receive message: " followed by the payload,
        // so a rise in that count means the message has been handled.
        idleUntil { logged("Receive message: $report") > before }
    }

    /** The next n commands the app publishes. */
    fun nextCommands(n: Int): List<String> {
        idleUntil { commands.size >= n }
        // Commands are taken oldest first; any extras stay queued for the next call or for an
        // emptiness check.
        return List(n) { commands.remove() }
    }

    override fun close() = client.disconnect()
}
