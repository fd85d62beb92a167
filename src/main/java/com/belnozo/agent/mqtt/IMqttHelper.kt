/*
 * Contract for an MQTT client that publishes text messages, delivers subscribed payloads to
 * callbacks, and tracks which device command topics are currently subscribed.
 */
package com.belnozo.agent.mqtt

interface IMqttHelper {
    fun sendMessage(topic: String, message: String, qos: Int = 1)
    fun subscribe(topic: String, callback: (topic: String, payloadBytes: ByteArray) -> Unit)
    fun unsubscribe(topic: String)
    fun subscribeToDeviceCommands(id: String, callback: (topic: String, payloadBytes: ByteArray) -> Unit)
    fun unsubscribeToDeviceCommands(id: String)
    fun getDeviceIdCommandsSubscribed(): Set<String>
    fun disconnect()
}
