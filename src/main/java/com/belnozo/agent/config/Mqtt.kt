/*
 * Holds MQTT client settings with no host field; it defaults to tcp on port 1883.
 */
package com.belnozo.agent.config

data class Mqtt(
    var clientId: String,
    var port: Int = 1883,
    var protocol: String = "tcp",
    var username: String? = null,
    var password: String? = null,
    var caFilePath: String? = "./certs/ca.crt",
    var crtFilePath: String? = "./certs/client.crt",
    var keyFilePath: String? = "./certs/client.key"
)
