package com.belnozo.agent.config

/**
 * Agent, mqtt and edge have no defaults, so they must always be supplied.
 */
data class Config(
    var version: Int = 2,
    var agent: Agent,
    var mqtt: Mqtt,
    var files: FileConf = FileConf(),
    var service: Service = Service(),
    var edge: Edge
)
