/*
 * Holds a service endpoint; protocol is https when TLS is enabled, otherwise http.
 */
package com.belnozo.agent.config

data class Service(var tlsEnabled: Boolean = false, var host: String = "localhost", var port: Int = 9000) {
    val protocol: String
        get() = if (tlsEnabled) "https" else "http"
}
