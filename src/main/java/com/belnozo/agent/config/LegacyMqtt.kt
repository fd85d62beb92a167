/*
 * Holds MQTT client identity, host, optional credentials and certificate paths, with no port or
 * protocol field.
 */
package com.belnozo.agent.config

data class LegacyMqtt(
    var clientId: String,
    var host: String,
    var username: String? = null,
    var password: String? = null,
    var caFilePath: String? = "./certs/ca.crt",
    var crtFilePath: String? = "./certs/client.crt",
    var keyFilePath: String? = "./certs/client.key"
)
