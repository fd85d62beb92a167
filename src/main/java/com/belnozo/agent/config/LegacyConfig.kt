/*
 * Groups agent, MQTT, optional firmware and service settings into one mutable record.
 */
package com.belnozo.agent.config

data class LegacyConfig(
    var version: Int? = null,
    var agent: Agent,
    var mqtt: LegacyMqtt,
    var firmware: LegacyFirmware? = null,
    var service: Service = Service()
)
