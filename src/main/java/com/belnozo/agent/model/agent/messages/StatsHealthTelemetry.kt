/*
 * Telemetry variant pairing a stats string with a health string.
 */
package com.belnozo.agent.model.agent.messages

data class StatsHealthTelemetry(val stats: String, val health: String) : Telemetry
