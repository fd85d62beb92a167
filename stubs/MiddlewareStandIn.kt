// STAND-IN for the middleware, the device-management server that commands the scanners
// (config.service). Not the real server: it serves a device tree read from a data file, this
// machine's host information and WebSocket events typed by a person, so the agent's code runs.
package stubs

import com.belnozo.agent.model.agent.messages.ScanEvent
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse
import com.belnozo.agent.model.service.messages.BaseResponse
import com.belnozo.agent.model.service.messages.Device
import com.belnozo.agent.model.service.messages.DeviceStatusUpdate
import com.belnozo.agent.model.service.messages.EventType
import com.belnozo.agent.model.service.messages.Host
import com.belnozo.agent.model.service.messages.StatusEvent
import com.belnozo.agent.utils.objectMapper
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.treeToValue
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MiddlewareStandIn(port: Int, dataFile: File) {
    /** health, info, stats and config of every device of the data file, by id */
    private val details = ConcurrentHashMap<String, JsonNode>()
    private val known = ConcurrentHashMap<String, Device>()
    @Volatile
    var devices: List<Device>
        private set
    private val scanSessions = ConcurrentHashMap.newKeySet<DefaultWebSocketServerSession>()
    private val statusSessions = ConcurrentHashMap.newKeySet<DefaultWebSocketServerSession>()

    init {
        val tree = objectMapper.readTree(dataFile)["devices"]
        fun collect(nodes: JsonNode?) {
            nodes?.forEach { details[it["id"].asText()] = it; collect(it["children"]) }
        }
        collect(tree)
        devices = tree.map { objectMapper.treeToValue<Device>(it) }
    }

    private val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            get("/host/info") { call.json(HttpStatusCode.OK, BaseResponse("Host info", hostInfo())) }
            get("/devices") { call.json(HttpStatusCode.OK, BaseResponse("Devices", devices)) }
            get("/devices/{id}") { call.withDevice { call.json(HttpStatusCode.OK, BaseResponse("Device", it)) } }
            for (text in listOf("health", "info", "stats")) {
                get("/devices/{id}/$text") {
                    call.withDevice { call.json(HttpStatusCode.OK, BaseResponse(text, detail(it.id, text).asText())) }
                }
            }
            get("/devices/{id}/config") {
                call.withDevice {
                    call.json(HttpStatusCode.OK, DeviceCommandResponse(200, "Configuration of ${it.id}", detail(it.id, "config"), null))
                }
            }
            post("/devices/{id}/command/{name}") {
                call.withDevice {
                    val name = call.parameters["name"]
                    val payload = objectMapper.readTree(call.receiveText().ifBlank { "{}" })
                    call.json(HttpStatusCode.OK, DeviceCommandResponse(200, "Command $name executed on ${it.id}", payload, null))
                }
            }
            post("/devices/{id}/execute-zip-package") {
                call.withDevice { device ->
                    val path = call.receiveText().trim().removeSurrounding("\"")
                    if (!File(path).isFile) {
                        call.json(HttpStatusCode.BadRequest, mapOf("message" to "Package $path not found"))
                        return@withDevice
                    }
                    call.json(HttpStatusCode.Accepted, DeviceCommandResponse(202, "Package accepted", null, null))
                    call.application.launch { reportPackage(device.id) }
                }
            }
            webSocket("/sub_barcode") { listen(scanSessions) }
            webSocket("/sub_status") { listen(statusSessions) }
        }
    }.start(wait = false)

    /** Reports a package's progress as the devices do: one status while it installs, then done. */
    private suspend fun reportPackage(deviceId: String) {
        for (percent in listOf(0, 30, 60, 90)) {
            delay(300)
            sendStatus(EventType.SDS_PACKAGE_STATUS, deviceId,
                DeviceStatusUpdate(202, "INSTALLING", "Installing package", percent, "Package installing: $percent%"))
        }
        delay(300)
        sendStatus(EventType.SDS_PACKAGE_STATUS, deviceId,
            DeviceStatusUpdate(200, "INSTALLED", "Package installed", 100, "Package installed"))
    }

    /** Makes an event from a line typed by a person: scan, connect or disconnect. */
    fun handle(line: String) {
        val words = line.trim().split(Regex("\\s+"), limit = 4)
        when (words[0]) {
            "scan" -> if (words.size == 4) {
                send(scanSessions, ScanEvent(words[3], words[2], words[1]))
            } else println("usage: scan <deviceId> <symbology> <content>")
            "connect", "disconnect" -> if (words.size == 2) {
                connect(words[1], words[0] == "connect")
            } else println("usage: ${words[0]} <deviceId>")
            "" -> {}
            else -> println("commands: scan <deviceId> <symbology> <content> | connect <deviceId> | disconnect <deviceId>")
        }
    }

    private fun connect(id: String, connected: Boolean) {
        devices = devices.without(id)
        if (connected) {
            devices = devices + (known[id] ?: Device(id, "HandScan 200", "SN-$id", "1.0.0"))
        }
        sendStatus(EventType.DEVICE_CONNECTION_STATUS, id, mapOf("id" to id, "connected" to connected))
    }

    private fun List<Device>.without(id: String): List<Device> =
        filter { if (it.id == id) { known[id] = it; false } else true }.map { it.copy(children = it.children.without(id)) }

    private fun sendStatus(type: EventType, deviceId: String, value: Any) =
        send(statusSessions, StatusEvent(type, objectMapper.valueToTree<JsonNode>(value), deviceId))

    private fun send(sessions: Set<DefaultWebSocketServerSession>, event: Any) {
        val text = objectMapper.writeValueAsString(event)
        println("stand-in sends $text to ${sessions.size} subscriber(s)")
        sessions.forEach { it.outgoing.trySend(Frame.Text(text)) }
    }

    private suspend fun DefaultWebSocketServerSession.listen(sessions: MutableSet<DefaultWebSocketServerSession>) {
        sessions += this
        try {
            for (frame in incoming) { /* the agent only listens */ }
        } finally {
            sessions -= this
        }
    }

    private fun find(id: String?, list: List<Device> = devices): Device? =
        list.firstNotNullOfOrNull { if (it.id == id) it else find(id, it.children) }

    private fun detail(id: String, name: String): JsonNode =
        details[id]?.get(name) ?: objectMapper.valueToTree(if (name == "config") mapOf<String, String>() else "{}")

    private suspend fun ApplicationCall.withDevice(block: suspend (Device) -> Unit) {
        val device = find(parameters["id"])
        if (device == null) json(HttpStatusCode.NotFound, mapOf("message" to "Device ${parameters["id"]} not found"))
        else block(device)
    }

    private suspend fun ApplicationCall.json(status: HttpStatusCode, body: Any) =
        respondText(objectMapper.writeValueAsString(body), ContentType.Application.Json, status)

    fun hostInfo(): Host {
        val runtime = Runtime.getRuntime()
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val mb = 1024L * 1024L
        return Host(
            hostname = InetAddress.getLocalHost().hostName,
            osName = System.getProperty("os.name"),
            osVersion = System.getProperty("os.version"),
            osArch = System.getProperty("os.arch"),
            cpuCores = runtime.availableProcessors(),
            cpuLoad = os.systemLoadAverage,
            jvmTotalMemoryMB = runtime.totalMemory() / mb,
            jvmFreeMemoryMB = runtime.freeMemory() / mb,
            jvmMaxMemoryMB = runtime.maxMemory() / mb,
            physicalMemoryTotalMB = os.totalMemorySize / mb,
            physicalMemoryFreeMB = os.freeMemorySize / mb,
            diskInfo = File.listRoots().associate { it.path to Pair(it.totalSpace / mb, it.freeSpace / mb) }.toMutableMap(),
            networkInterfaces = NetworkInterface.getNetworkInterfaces().toList().associate { nic ->
                nic.name to nic.inetAddresses.toList().joinToString(",") { it.hostAddress }
            }.toMutableMap()
        )
    }

    fun stop() = server.stop(100, 1000)
}
