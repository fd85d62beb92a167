/*
 * Sets up OpenTelemetry from autoconfiguration on first use of the object and carries trace
 * context through MQTT v5 user properties. injectContext writes the current context into an
 * outgoing message through the setter. startMqttMessageSpan reads that context back from an
 * incoming message through the getter, starts a consumer span with it as parent, and runs the
 * given work with both made current. initConfigFile copies the bundled otel.properties into the
 * working directory only when that file is not already there.
 */
package com.belnozo.agent.utils

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.context.Context
import io.opentelemetry.context.propagation.TextMapGetter
import io.opentelemetry.context.propagation.TextMapSetter
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk

import java.io.File

import kotlin.text.Charsets

import org.apache.logging.log4j.kotlin.Logging
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.packet.MqttProperties
import org.eclipse.paho.mqttv5.common.packet.UserProperty

/**
 * Classpath resource name; OTEL_PROPERTIES is the relative file path it is copied to, resolved
 * against the working directory.
 */
private const val OTEL_PROPERTIES_RESOURCE_NAME = "otel.properties"
private const val OTEL_PROPERTIES = "otel.properties"

object OpenTelemetryUtils : Logging {

    val openTelemetry: OpenTelemetry
    private val mqttMessageGetter: TextMapGetter<MqttMessage>
    private val mqttMessageSetter: TextMapSetter<MqttMessage>

    init {
        // Runs once in the object initializer, so the SDK is registered globally before
        // GlobalOpenTelemetry is read here and in the methods below.
        AutoConfiguredOpenTelemetrySdk.initialize()
        openTelemetry = GlobalOpenTelemetry.get()
        // Extract the context from the span included in the MqttMessage
        mqttMessageGetter = object : TextMapGetter<MqttMessage> {
            override fun keys(msg: MqttMessage): Iterable<String> {
                return msg.properties.userProperties.map { it.key }
            }

            // Returns null when the message, its properties or a matching user property is absent;
            // with duplicate keys the first match is used.
            override fun get(msg: MqttMessage?, key: String): String? {
                val value = msg?.properties?.userProperties?.find { it.key == key }?.value
                logger.debug("Opentelemetry Key $key: Value $value")
                return value
            }
        }

        // Inject the span into the MqttMessage: each key is added to the message's user properties,
        // which are created only when the message has none.
        mqttMessageSetter = TextMapSetter<MqttMessage> { carrier, key, value ->
            if (carrier?.properties == null) carrier?.properties = MqttProperties()
            carrier?.properties?.userProperties?.add(UserProperty(key, value))
        }
    }

    fun initConfigFile() {
        val configFile = File(OTEL_PROPERTIES)
        if (!configFile.exists()) {
            val writable = configFile.setWritable(true, false)
            if (!writable) {
                logger.warn("Otel configuration file not writable without admin rights ")
            }
            copyFileFromResource(OTEL_PROPERTIES_RESOURCE_NAME, configFile)
            // Has an effect only on Windows, where it grants the Users group access to the copied
            // file.
            setWritePermission(configFile.path)
        }
    }

    fun injectContext(msg: MqttMessage?) {
        GlobalOpenTelemetry.getPropagators().textMapPropagator.inject(Context.current(), msg, mqttMessageSetter)
    }

    fun startMqttMessageSpan(message: MqttMessage, topic: String, executeInSpan: Runnable) {
        val tracer = GlobalOpenTelemetry.getTracer("global")
        val extractedContext = GlobalOpenTelemetry.getPropagators().textMapPropagator
            .extract(Context.current(), message, mqttMessageGetter)
        val serverSpan = tracer.spanBuilder("MQTT $topic")
            .setSpanKind(SpanKind.CONSUMER)
            .setParent(extractedContext)
            .setAttribute("topic", topic)
            .setAttribute("message", String(message.payload, Charsets.UTF_8))
            .startSpan()
        // The extracted context is made current first and the span inside it, so the scopes close
        // in reverse order; finally ends the span even if executeInSpan throws.
        try {
            extractedContext.makeCurrent().use { _ ->
                serverSpan.makeCurrent().use { _ -> executeInSpan.run() }
            }
        } finally {
            serverSpan.end()
        }
    }
}
