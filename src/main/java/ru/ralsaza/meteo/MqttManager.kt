/*
 * Keeps one MQTT client subscribed to every topic ("#") on the broker at serverUri and exposes two
 * StateFlows: the connection state and a map from each topic to its latest payload as UTF-8 text.
 * connect() builds the client and starts an asynchronous connect. After that, Paho's callback
 * threads drive the state: connectComplete sets CONNECTED and subscribes, while connectionLost or
 * a failed connect sets DISCONNECTED. Because connect() returns early unless the state is
 * DISCONNECTED, calling it again does something only after a failure or a loss, and each such call
 * replaces the previous client.
 */
package ru.ralsaza.meteo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

enum class ConnState { CONNECTING, CONNECTED, DISCONNECTED }

/** Подписка на все топики брокера; последнее значение каждого топика хранится в [data]. */
object MqttManager {
    /** Адрес брокера; system property "meteo.broker" переопределяет сервер приложения. */
    var serverUri: String = System.getProperty("meteo.broker") ?: "tcp://meteo.example:1883"

    private val _state = MutableStateFlow(ConnState.DISCONNECTED)
    val state: StateFlow<ConnState> = _state

    private val _data = MutableStateFlow<Map<String, String>>(emptyMap())
    val data: StateFlow<Map<String, String>> = _data

    private var client: MqttAsyncClient? = null

    /** Starts nothing new while connected or connecting; after a failure it starts over. */
    @Synchronized
    fun connect() {
        if (_state.value != ConnState.DISCONNECTED) return
        // Any exception while tearing down the previous client is ignored, so the new attempt
        // still starts.
        client?.let { old -> runCatching { old.disconnectForcibly(0, 0) }; runCatching { old.close() } }
        _state.value = ConnState.CONNECTING
        try {
            val c = MqttAsyncClient(serverUri, MqttAsyncClient.generateClientId(), MemoryPersistence())
            client = c
            c.setCallback(object : MqttCallbackExtended {
                // Called after the first connect and after each automatic reconnect: the clean
                // session needs the subscription again, and retained messages then arrive.
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    _state.value = ConnState.CONNECTED
                    c.subscribe("#", 0)
                }

                override fun connectionLost(cause: Throwable?) {
                    _state.value = ConnState.DISCONNECTED
                }

                override fun messageArrived(topic: String, message: MqttMessage) {
                    // update retries the copy-and-add if another thread changed the map meanwhile,
                    // so entries are not lost; a repeated topic replaces its value, e.g. "-3,5"
                    // then "12" leaves only "12".
                    _data.update { it + (topic to String(message.payload, Charsets.UTF_8)) }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            val options = MqttConnectOptions().apply { isAutomaticReconnect = true }
            c.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken?) {}
                override fun onFailure(token: IMqttToken?, e: Throwable?) {
                    _state.value = ConnState.DISCONNECTED
                }
            })
        } catch (e: Exception) {
            // Exceptions thrown synchronously by the constructor or by connect() reset the state,
            // so a later connect() can try again.
            _state.value = ConnState.DISCONNECTED
        }
    }
}
