/*
 * Exercises MqttManager against the real test broker in a single test, because the object's state
 * is shared and each step depends on the previous one.
 */
package ru.ralsaza.meteo

import org.junit.Assert.assertEquals
import org.junit.Test

class MqttManagerTest {
    /**
     * Polls every 50 ms for up to 10 s, then asserts the final read.
     */
    private fun <T> awaitValue(expected: T, read: () -> T) {
        val end = System.currentTimeMillis() + 10_000
        while (read() != expected && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(expected, read())
    }

    @Test
    fun connectsKeepsLatestPayloadPerTopicAndReportsFailure() {
        val broker = MqttManager.serverUri
        // Nothing listens on port 1, so the connect fails and leaves DISCONNECTED, which lets the
        // next connect() start over.
        MqttManager.serverUri = "tcp://127.0.0.1:1"
        MqttManager.connect()
        awaitValue(ConnState.DISCONNECTED) { MqttManager.state.value }

        publish("/test/retained" to "before")
        MqttManager.serverUri = broker
        MqttManager.connect()
        awaitValue(ConnState.CONNECTED) { MqttManager.state.value }
        awaitValue("before") { MqttManager.data.value["/test/retained"] }

        // Already CONNECTED, so this call returns at once.
        MqttManager.connect()
        assertEquals(ConnState.CONNECTED, MqttManager.state.value)
        publish("/test/retained" to "after")
        awaitValue("after") { MqttManager.data.value["/test/retained"] }
    }
}
