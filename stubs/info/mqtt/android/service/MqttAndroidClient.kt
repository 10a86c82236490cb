// Stand-in for info.mqtt.android.service.MqttAndroidClient, which no registry here serves: it hands each call
// on to paho's MqttAsyncClient and, as the Android client does, delivers every callback on the main thread.
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Forwards each call to a paho MqttAsyncClient with in-memory persistence and posts every callback
 * to the main looper; unlike the library client, which runs its connection inside a bound Android
 * service, it ignores context and ackType, so no service is ever started or bound.
 */
class MqttAndroidClient(context: Context, serverURI: String, clientId: String, ackType: Ack) {
    private val client = MqttAsyncClient(serverURI, clientId, MemoryPersistence())
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setCallback(callback: MqttCallback) {
        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                mainHandler.post { callback.connectionLost(cause) }
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                mainHandler.post { callback.messageArrived(topic, message) }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                mainHandler.post { callback.deliveryComplete(token) }
            }
        })
    }

    fun connect(options: MqttConnectOptions, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.connect(options, userContext, onMainThread(callback))

    fun subscribe(topic: String, qos: Int, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.subscribe(topic, qos, userContext, onMainThread(callback))

    fun publish(topic: String, message: MqttMessage, userContext: Any?, callback: IMqttActionListener?): IMqttDeliveryToken =
        client.publish(topic, message, userContext, onMainThread(callback))

    fun unsubscribe(topic: String, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.unsubscribe(topic, userContext, onMainThread(callback))

    fun disconnect(userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.disconnect(userContext, onMainThread(callback))

    private fun onMainThread(listener: IMqttActionListener?) = object : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            mainHandler.post { listener?.onSuccess(asyncActionToken) }
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            mainHandler.post { listener?.onFailure(asyncActionToken, exception) }
        }
    }
}
