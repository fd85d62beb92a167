/*
 * File-transfer settings, whose defaults match those used when migrating legacy firmware settings.
 */
package com.belnozo.agent.config

data class FileConf(
    var protocol: String = "http",
    var port: Int = 8090,
    var downloadTimeoutMs: Long = 60000  // Default: 60 seconds
)
