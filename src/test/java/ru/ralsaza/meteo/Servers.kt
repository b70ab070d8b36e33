package ru.ralsaza.meteo

import java.io.File
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.rules.ExternalResource
import stubs.UpdateServer

/** Publishes retained messages to the test broker (mosquitto on 127.0.0.1, started by .ci/run). */
fun publish(vararg messages: Pair<String, String>) {
    val client = MqttClient(System.getProperty("meteo.broker"), MqttClient.generateClientId(), MemoryPersistence())
    client.connect()
    messages.forEach { (topic, payload) -> client.publish(topic, payload.toByteArray(), 1, true) }
    client.disconnect()
    client.close()
}

/** The port of the update-server stand-in, from the manifest URL that the build sets. */
val updatePort: Int = java.net.URL(System.getProperty("meteo.update.url")).port

/** Runs the update-server stand-in on [folder] around a test, before the activity starts. */
fun updateServer(folder: File) = object : ExternalResource() {
    lateinit var stub: UpdateServer
    override fun before() { stub = UpdateServer(folder, updatePort) }
    override fun after() = stub.stop()
}
