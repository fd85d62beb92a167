/*
 * Checks that MiddlewareApiClient opens both WebSocket subscriptions over TLS when config.toml
 * sets tlsEnabled=true. A plain ServerSocket accepts each connection and reads only its first
 * byte; no handshake ever finishes, so each subscription's coroutine is cancelled once that byte
 * has been checked.
 */
package com.belnozo.agent.api

import com.belnozo.agent.config.ConfigHelper
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Runs in its own JVM (surefire reuseForks=false): ConfigHelper reads ./config.toml once. */
class MiddlewareApiClientTest {
    @Test
    fun `with TLS enabled the scan and status WebSockets open with a TLS handshake`() {
        File("config.toml").writeText(
            """
            version = 2
            agent = {sendTelemetryMs=60000, downloadPath="download/", logLevel="INFO"}
            mqtt = {clientId="${'$'}{random.uuid}", port=1883, protocol="tcp"}
            service = {tlsEnabled=true, host="127.0.0.1", port=9443}
            edge = {host="127.0.0.1"}
            """.trimIndent()
        )
        ServerSocket(0).use { server ->
            server.soTimeout = 10000
            // The protocol comes from ConfigHelper, so tlsEnabled must turn into a TLS protocol;
            // the socket's own port is used instead of the 9443 in the file.
            val client = MiddlewareApiClient(ConfigHelper.config.service.protocol, "127.0.0.1", server.localPort)
            val subscriptions = listOf<suspend () -> Unit>({ client.subscribeToScanEvents {} }, { client.subscribeToDeviceStatusEvents {} })
            for ((i, subscribe) in subscriptions.withIndex()) runBlocking {
                // Dispatchers.IO runs the subscription on another thread while this one blocks in
                // accept; runCatching absorbs the failure when the socket closes mid-handshake.
                val job = launch(Dispatchers.IO) { runCatching { subscribe() } }
                // 0x16 opens a TLS record (the ClientHello); a plain WebSocket would start with "GET"
                server.accept().use { assertEquals(0x16, it.getInputStream().read(), "subscription $i") }
                job.cancelAndJoin()
            }
        }
    }
}
