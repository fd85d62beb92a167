/*
 * Telemetry variant carrying a single informational text value.
 */
package com.belnozo.agent.model.agent.messages

data class InfoTelemetry(val info: String) : Telemetry
