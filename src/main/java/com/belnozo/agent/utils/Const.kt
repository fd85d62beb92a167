/*
 * Shared constants: a Jackson mapper that ignores unknown JSON properties when reading and leaves
 * out null fields when writing, MQTT topic names, device command names and TLS certificate file
 * names. The device command topic is a format pattern whose %s takes a device id and whose
 * trailing + is the MQTT single-level wildcard.
 */
package com.belnozo.agent.utils

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

val objectMapper: ObjectMapper = jacksonObjectMapper()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .setSerializationInclusion(JsonInclude.Include.NON_NULL)

// EDGE TOPICS
const val deviceCommandTopic = "device/%s/command/+"
const val edgeStatusTopic = "edge/status"

// DEVICE COMMAND
const val REFRESH_CONFIG_PROPERTIES = "getProperties"
const val REFRESH_CONFIG_TELEMETRIES = "getTelemetries"
const val REFRESH_CONFIG_DIAGNOSTIC = "getDiagnostic"
const val GET_CONFIG = "getConfiguration"
const val SET_CONFIG = "setConfiguration"
const val FIRMWARE_UPDATE = "firmwareupdate"

// SSL CERTIFICATES
const val CLIENT_CRT = "client.crt"
const val CLIENT_KEY = "client.key"
const val CA_CRT = "ca.crt"
