/*
 * Mutable agent settings with defaults: telemetry interval in milliseconds, download folder, log
 * level.
 */
package com.belnozo.agent.config

import org.apache.logging.log4j.Level

data class Agent(
    var sendTelemetryMs: Long = 60000,
    var downloadPath: String = "download/",
    var logLevel: Level = Level.INFO
)
