package com.belnozo.agent.config

/**
 * Holder for all agent configurations and parameters
 * @property version Configuration version for migration detection
 *
 * Agent, mqtt and edge have no defaults, so they must always be supplied.
 */
data class Config(
    var version: Int = ConfigHelper.CONFIG_VERSION, // Current config version
    var agent: Agent,
    var mqtt: Mqtt,
    var files: FileConf = FileConf(),
    var service: Service = Service(),
    var edge: Edge
)

/**
 * This is a relative path, resolved against the working directory, as is the config file.
 */
const val certsDefaultFolder = "./certs"
