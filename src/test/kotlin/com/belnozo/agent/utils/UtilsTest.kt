/*
 * Unit tests of the Utils helpers for topics, device trees and command responses, and of
 * OpenTelemetryUtils.injectContext on an MQTT message's user properties.
 */
package com.belnozo.agent.utils

import com.belnozo.agent.model.common.CommandStatusCode
import com.belnozo.agent.model.service.messages.Device
import io.opentelemetry.api.baggage.Baggage
import io.opentelemetry.context.Context
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.packet.MqttProperties
import org.eclipse.paho.mqttv5.common.packet.UserProperty
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UtilsTest {
    @Test
    fun `topics give the device id and the command name`() {
        // The command topic comes back with + in place of the command name, so a concrete name is
        // put in before the topic is parsed back.
        val topic = Utils.getCommandTopicFromDeviceId("D1").replace("+", "getProperties")
        assertEquals("device/D1/command/getProperties", topic)
        assertEquals("D1", Utils.getDeviceFromTopic(topic))
        assertEquals("getProperties", Utils.getCommandFromTopic(topic))
    }

    @Test
    fun `device ids of a nested tree come depth first`() {
        fun d(id: String, vararg children: Device) = Device(id, "m", "s", "f", children.toList())
        // Depth first means A, then A1 and its child A1a, then A2, then B.
        val tree = listOf(d("A", d("A1", d("A1a")), d("A2")), d("B"))
        assertEquals(listOf("A", "A1", "A1a", "A2", "B"), Utils.getDeviceListIds(tree))
    }

    @Test
    fun `command responses carry code, message, content, id and status`() {
        val json = Utils.buildCommandResponseAsString(
            500, "Command failed", mapOf("k" to 1), "c1", CommandStatusCode.SDS_INTERNAL_ERROR
        )
        // Comparing parsed trees ignores key order and whitespace in the produced string.
        assertEquals(
            objectMapper.readTree(
                """{"apiVersion":"1.1.2","code":500,"message":"Command failed","content":{"k":1},""" +
                    """"commandId":"c1","commandStatusCode":"SDS_INTERNAL_ERROR"}"""
            ),
            objectMapper.readTree(json)
        )
        val noContent = objectMapper.readTree(
            Utils.buildCommandResponseAsString(200, null, null, "c2", CommandStatusCode.SUCCESS)
        )
        // With message and content null, those keys must be left out entirely, not written as
        // null.
        assertEquals(setOf("apiVersion", "code", "commandId", "commandStatusCode"), noContent.fieldNames().asSequence().toSet())
    }

    @Test
    fun `trace context and baggage are added to the message's own user properties`() {
        // The message gets its own MqttProperties with an origin entry first, which injection must
        // keep ahead of the added keys.
        val message = MqttMessage().apply { properties = MqttProperties() }
        message.properties.userProperties.add(UserProperty("origin", "agent"))
        val span = OpenTelemetryUtils.openTelemetry.getTracer("test").spanBuilder("publish").startSpan()
        // The span and the baggage are current only inside use, which closes the scope after the
        // injection.
        Context.current().with(span).with(Baggage.builder().put("site", "s1").build()).makeCurrent().use {
            OpenTelemetryUtils.injectContext(message)
        }
        span.end()
        // traceparent and baggage are the W3C propagation keys; they must be appended after
        // origin, in that order.
        assertEquals(listOf("origin", "traceparent", "baggage"), message.properties.userProperties.map { it.key })
    }
}
