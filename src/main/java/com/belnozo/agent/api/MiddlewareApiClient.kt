/*
 * A Ktor HTTP client for the middleware service that uses mutual TLS. The constructor loads a
 * client certificate, key and CA from classpath resources, builds an SSL context from them and
 * wires it into an OkHttp engine, along with Jackson content negotiation and a response validator.
 * Each REST method builds its URL from basePath and decodes the JSON body into a typed response,
 * and the validator turns statuses outside 100..299 into exceptions. The two subscribe methods
 * open WebSockets on the same client and loop, parsing each text frame with the shared
 * objectMapper and handing it to a callback.
 */
package com.belnozo.agent.api

import com.belnozo.agent.model.agent.messages.ScanEvent
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse
import com.belnozo.agent.model.service.messages.BaseResponse
import com.belnozo.agent.model.service.messages.Device
import com.belnozo.agent.model.service.messages.Host
import com.belnozo.agent.model.service.messages.StatusEvent
import com.belnozo.agent.utils.CA_CRT
import com.belnozo.agent.utils.CLIENT_CRT
import com.belnozo.agent.utils.CLIENT_KEY
import com.belnozo.agent.utils.Utils
import com.belnozo.agent.utils.objectMapper
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.jackson.jackson
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.InputStream
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import nl.altindag.ssl.SSLFactory
import nl.altindag.ssl.pem.util.PemUtils
import org.apache.logging.log4j.kotlin.Logging

class MiddlewareApiClient(private val protocol: String, private val host: String, private val port: Int):Logging {
    private val basePath = "$protocol://$host:$port"
    internal val trustManager: X509TrustManager
    internal val sslContext: SSLContext
    private val client: HttpClient

    init {
        val classLoader = javaClass.classLoader
        // getResourceAsStream returns null for a missing resource, so assigning it to a non-null
        // InputStream makes construction fail at once rather than at the first request.
        val clientCrt:InputStream = classLoader.getResourceAsStream(CLIENT_CRT)
        val clientKey:InputStream = classLoader.getResourceAsStream(CLIENT_KEY)
        val ca: InputStream = classLoader.getResourceAsStream(CA_CRT)
        // Pairs the PEM client certificate with its private key, giving the identity presented to
        // the server in the TLS handshake.
        val keyManager = PemUtils.loadIdentityMaterial(clientCrt, clientKey)
        // Kept in a field because OkHttp needs the same trust manager passed again next to the
        // socket factory.
        trustManager = PemUtils.loadTrustMaterial(ca)
        val factory = SSLFactory.builder()
            .withIdentityMaterial(keyManager)
            .withTrustMaterial(trustManager)
            .build()
        // Internal, so other code in the module can reuse the same TLS setup.
        sslContext = factory.sslContext
       client = HttpClient(OkHttp) {
           engine {
               // mutual TLS with the bundled client identity and CA
               this.config {
                   this.sslSocketFactory(sslContext.socketFactory, trustManager)
               }
           }
           install(WebSockets)
           install(ContentNegotiation) {
               jackson()
           }
           // Makes failed statuses go through response validation instead of being returned as
           // normal responses.
           expectSuccess = true
           HttpResponseValidator {
               validateResponse {
                   // Statuses 100..299 return early (1xx lets the WebSocket handshake's 101
                   // through); every other status that reaches this validator is read as an
                   // ErrorResponse body, so a non-JSON error body fails here with a
                   // deserialization error instead of a MiddlewareApiException.
                   if (it.status.value in 100..299) {
                       return@validateResponse
                   }
                   val error = it.body<ErrorResponse>()
                   when (it.status) {
                       // A 401 is thrown as UnauthorizedException without logging. Every other
                       // failing status falls through to the log line and MiddlewareApiException.
                       HttpStatusCode.Unauthorized -> throw UnauthorizedException(error)
                   }
                   logger.error(error.message)
                   throw MiddlewareApiException(error)
               }
           }
       }
    }

    suspend fun getHostInfo(): BaseResponse<Host> {
        return client.get("$basePath/host/info").body()
    }

    suspend fun listDevices(): BaseResponse<List<Device>> {
        return client.get("$basePath/devices").body()
    }

    suspend fun getDevice(deviceId: String): BaseResponse<Device> {
        return client.get("$basePath/devices/$deviceId").body()
    }

    suspend fun sendCommand(deviceId: String, commandName: String, payload: Any?): DeviceCommandResponse {
        return client.post(
            "$basePath/devices/$deviceId/command/$commandName"
        ) {
            contentType(ContentType.Application.Json)
            // A null payload is replaced by the text {}, so the command endpoint never receives an
            // empty body.
            setBody(payload ?: "{}")
        }.body()
    }

    suspend fun getConfig(deviceId: String): DeviceCommandResponse {
        return client.get("$basePath/devices/$deviceId/config").body()
    }

    suspend fun getHealth(deviceId: String): BaseResponse<String> {
        return client.get("$basePath/devices/$deviceId/health").body()
    }

    suspend fun getInfo(deviceId: String): BaseResponse<String> {
        return client.get("$basePath/devices/$deviceId/info").body()
    }

    suspend fun getStats(deviceId: String): BaseResponse<String> {
        return client.get("$basePath/devices/$deviceId/stats").body()
    }

    suspend fun setConfig(deviceId: String, newConfigPath: Any): DeviceCommandResponse {
        return client.post("$basePath/devices/$deviceId/execute-zip-package"){
            contentType(ContentType.Application.Json)
            // The value is sent as the JSON request body of the execute-zip-package endpoint.
            setBody(newConfigPath)
        }.body()
    }

    suspend fun subscribeToScanEvents(scanEventCallback: (ScanEvent)-> Unit) {
        // The WebSocket uses host and port, not basePath; it runs over TLS (wss) when the service
        // has TLS enabled.
        client.webSocket(
            method = HttpMethod.Get,
            host = host,
            port = port,
            path = "/sub_barcode",
            request = { url.protocol = Utils.getWebSocketProtocol() }
        ) {
            logger.info("Barcode sub connected")
            // The loop has no exit condition. When the connection closes, incoming.receive throws,
            // so the method ends with an exception. A JSON parse error or an exception thrown by
            // the callback also ends the subscription.
            while (true) {
                when (val frame = incoming.receive()) {
                    is Frame.Text -> {
                        val messageAsText = frame.readText()
                        logger.info("Message received from scanEvent sub $messageAsText")
                        val scanEvent = objectMapper.readValue<ScanEvent>(messageAsText)
                        // The callback runs on the receiving coroutine, so the next frame is not
                        // read until it returns.
                        scanEventCallback(scanEvent)
                    }

                    else -> {
                    }
                }
            }
        }
    }
    /**
     * Payloads are kept as JsonNode, so a status event parses whatever shape its data field has.
     */
    suspend fun subscribeToDeviceStatusEvents(statusEventCallback: (StatusEvent<JsonNode>)-> Unit) {
        client.webSocket(
            method = HttpMethod.Get,
            host = host,
            port = port,
            path = "/sub_status",
            request = { url.protocol = Utils.getWebSocketProtocol() }
        ) {
            logger.info("Device status sub connected")
            while (true) {
                when (val frame = incoming.receive()) {
                    is Frame.Text -> {
                        // Decodes the frame bytes for logging, separately from the readText call
                        // below that decodes them again for parsing.
                        logger.info("Message received from statusEvent sub ${frame.data.decodeToString()}")
                        val content = frame.readText()
                        val statusReceived = objectMapper.readValue<StatusEvent<JsonNode>>(content)
                        statusEventCallback(statusReceived)
                    }

                    else -> {}
                }
            }
        }
    }

}
