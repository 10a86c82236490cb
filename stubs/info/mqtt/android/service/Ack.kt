// Stand-in for the Android MQTT service's Ack, which no registry here serves: only the value the app uses.
package info.mqtt.android.service

/**
 * Holds only AUTO_ACK, while the library's Ack also has MANUAL_ACK.
 */
enum class Ack {
    // 收到消息后自动确认
    AUTO_ACK
}
