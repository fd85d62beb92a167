/*
 * Firmware server location with the port kept as text; the download timeout defaults to 60000 ms.
 */
package com.belnozo.agent.config

data class LegacyFirmware(
    var protocol: String,
    var host: String,
    var port: String,
    var downloadTimeoutMs: Long = 60000
)
