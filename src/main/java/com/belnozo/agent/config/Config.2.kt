package com.belnozo.agent.config

/**
 * Holder for all agent configurations and parameters
 * @property version Configuration version for migration detection
 */
data class Config(
    val version: Int = ConfigHelper.CONFIG_VERSION, // Current config version
    val agent: Agent,
    val mqtt: Mqtt,
    val files: FileConf,
    val service: Service,
    val edge: Edge
)

/**
 * This is a relative path, resolved against the working directory, as is the config file.
 */
const val certsDefaultFolder = "./certs"
