/*
 * Bridges a local device service, reached over HTTP through MiddlewareApiClient, with an MQTT
 * broker on the edge host. The constructor builds the MQTT helper and listens for edge status. It
 * then publishes every host and device diagnostic, blocking with retries, and starts a periodic
 * telemetry timer. After that it wires scan events, status events and per-device command topics.
 * Incoming commands are decoded on the MQTT callback, run on a shared IO scope and answered on the
 * command's response topic. Device trees are walked recursively under a hostname-rooted parent
 * path. lastDeviceDiagnosticSent and lastHostPropSent hold the last properties published, so
 * repeat sends can drop unchanged properties. close() stops the timer, publishes disconnections
 * and then disconnects MQTT.
 */
package com.belnozo.agent

import com.belnozo.agent.api.DeviceStatusReceiver
import com.belnozo.agent.api.MiddlewareApiClient
import com.belnozo.agent.api.ScanEventReceiver
import com.belnozo.agent.api.StorageModuleClient
import com.belnozo.agent.config.Config
import com.belnozo.agent.config.ConfigHelper
import com.belnozo.agent.exception.SdsNotFoundException
import com.belnozo.agent.model.agent.messages.DeviceEdgeMessage
import com.belnozo.agent.model.agent.messages.HostEdgeMessage
import com.belnozo.agent.model.agent.messages.InfoTelemetry
import com.belnozo.agent.model.agent.messages.StatsHealthTelemetry
import com.belnozo.agent.model.agent.messages.UpdateStatusTelemetry
import com.belnozo.agent.model.common.CommandStatusCode
import com.belnozo.agent.model.common.DataType
import com.belnozo.agent.model.edge.messages.DeviceCommandMqtt
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse
import com.belnozo.agent.model.edge.messages.EdgeStatus
import com.belnozo.agent.model.service.messages.ConnectionStatus
import com.belnozo.agent.model.service.messages.Device
import com.belnozo.agent.model.service.messages.DeviceConnectionStatus
import com.belnozo.agent.model.service.messages.DeviceStatusUpdate
import com.belnozo.agent.model.service.messages.EventType
import com.belnozo.agent.model.service.messages.Host
import com.belnozo.agent.model.service.messages.HostConnectionStatus
import com.belnozo.agent.model.service.messages.StatusEvent
import com.belnozo.agent.mqtt.IMqttHelper
import com.belnozo.agent.mqtt.PahoHelper
import com.belnozo.agent.utils.GET_CONFIG
import com.belnozo.agent.utils.REFRESH_CONFIG_DIAGNOSTIC
import com.belnozo.agent.utils.REFRESH_CONFIG_PROPERTIES
import com.belnozo.agent.utils.REFRESH_CONFIG_TELEMETRIES
import com.belnozo.agent.utils.SET_CONFIG
import com.belnozo.agent.utils.Utils
import com.belnozo.agent.utils.edgeStatusTopic
import com.belnozo.agent.utils.objectMapper
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.convertValue
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.treeToValue
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.opentelemetry.instrumentation.annotations.WithSpan
import java.net.ConnectException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import org.apache.logging.log4j.kotlin.Logging

/**
 * Owns one MQTT connection, one HTTP client and one Timer for its whole life, and starts all of
 * them from init. Callers must invoke close() to cancel the timer and publish disconnection
 * events.
 */
class GatewayCommManager(private var config: Config) : Logging {
    /**
     * HTTP client for the device service, built from config.service; every device, host, config
     * and command lookup in this class goes through it.
     */
    private val client = MiddlewareApiClient(
            config.service.protocol,
            config.service.host,
            config.service.port
        )
    /**
     * Assigned once in init, before any subscription or publish, because every other method
     * publishes or subscribes through it.
     */
    private val mqtt: IMqttHelper
    /**
     * Maps device id to the last DeviceEdgeMessage published for it. Its property field is
     * replaced in place to track what was last sent, and its deviceModel and parentPath fill
     * connection, update-status and disconnection messages. It is read and written from the timer
     * thread, the IO scope and the status-event thread.
     */
    private val lastDeviceDiagnosticSent = ConcurrentHashMap<String, DeviceEdgeMessage>()
    /**
     * Maps device id to the set-config command awaiting package status events. The entry is added
     * just before the setConfig call and removed on an HTTP error or when a status event reports
     * OK or ERROR.
     */
    private val commandIdMap: MutableMap<String, CommandInfo> = mutableMapOf()
    /**
     * Stays empty until sendHostDiagnosticToMqtt first succeeds. After that it is the root of
     * every parent path, the device id that routes refresh commands to the host, and the extra id
     * kept subscribed for host commands.
     */
    private var hostname: String = ""
    /**
     * Last host property block published; when it equals the freshly built one,
     * sendHostDiagnosticToMqtt strips properties from the message.
     */
    private var lastHostPropSent: Host? = null
    /**
     * Makes the host "connected" status go out only once per instance, on the first successful
     * host diagnostic.
     */
    private var sentHostConnected: Boolean = false
    /**
     * Single-threaded java.util.Timer that runs the periodic telemetry task; close() cancels it.
     */
    private val timer = Timer()

    /**
     * Order matters here. Edge status is watched first so a reconnect triggers a resend. The
     * initial send sets hostname, which subscribeToDeviceCommands(List) appends. Because of
     * runBlocking, construction can block for up to five attempts and four 30-second waits (about
     * two minutes) when the service is unreachable.
     */
    init {
        val mqttConfig = config.mqtt
        val edgeConfig = config.edge
        logger.info("Configuration applied\n$config")
        mqtt = PahoHelper(mqttConfig.clientId,
            "${mqttConfig.protocol}://${edgeConfig.host}:${mqttConfig.port}",
            mqttConfig.username,
            mqttConfig.password,
            mqttConfig.caFilePath,
            mqttConfig.crtFilePath,
            mqttConfig.keyFilePath, GatewayCommManagerNoop)
        subscribeToEdgeStatus()
        runBlocking {
            sendAllTelemetriesWithRetry(3)
        }
        scheduleSendTelemetryTask()
        subscribeToScanEvents()
        subscribeToStatusEvents()
        subscribeToHostCommands()
        subscribeToDeviceCommands();
    }
    /**
     * Makes one attempt, then retries while attempts fail and the retry counter has not passed
     * retry, waiting 30 s before each. retry=3 means up to 5 attempts and 120 s of waiting;
     * retry=10 means 12 attempts and 330 s. When every attempt fails it simply returns, and only
     * the log records the failure.
     */
    suspend fun sendAllTelemetriesWithRetry(retry: Int = 3) {
        var telemetryRetries = 0
        var ok = sendAllDiagnosticsToMqtt()
        while(!ok) {
            // The check runs before the increment, so the number of retries is retry+1, not retry.
            if (telemetryRetries > retry) {
                break
            }
            telemetryRetries++
            logger.warn("Retrying send telemetries in 30 seconds")
            delay(30000)
            ok = sendAllDiagnosticsToMqtt()
        }
    }
    /**
     * Each message on edgeStatusTopic is parsed as EdgeStatus. An online edge triggers a full
     * resend with retry=2, which means up to 4 attempts and 90 s of waiting; an offline edge is
     * only logged.
     */
    private fun subscribeToEdgeStatus() {
        this.mqtt.subscribe(edgeStatusTopic) { _, body ->
            val edgeStatus = objectMapper.readValue<EdgeStatus>(body)
            if (edgeStatus.connected) {
                logger.info("Edge is now online")
                // Runs on the IO scope so the retry sequence never holds the MQTT callback thread.
                ioScope.launch { subscribeToEdgeStatusBody() }
            } else {
                logger.error("Edge is offline")
            }
        }
    }
    /**
     * Each scan event is serialized unchanged and published to device/<deviceID>/scan.
     */
    private fun subscribeToScanEvents() {
        ScanEventReceiver(client).start {
            logger.info("Received from device ${it.deviceID} scanEvent: ${it.symbology} ${it.content}")
            mqtt.sendMessage("device/${it.deviceID}/scan", objectMapper.writeValueAsString(it))
        }
    }
    /**
     * Dispatches status events by type. Package status is handled inline on the receiver callback,
     * and two event types are only logged. Connection status goes to the single-thread scope, so
     * those events are processed one at a time in arrival order.
     */
    private fun subscribeToStatusEvents() {
        DeviceStatusReceiver(client).start {
            logger.info("Received from device ${it.deviceID} statusEventEvent: ${it.eventType} ${it.value}")
            when (it.eventType) {
                EventType.SDS_PACKAGE_STATUS -> {
                    handleFirmwareUpgradeStatus(it)
                }
                EventType.UPGRADE_STATUS -> {
                    logger.info("Ignoring status event of type ${it.eventType} for device ${it.deviceID}")
                }
                EventType.UPDATE_CONFIG_STATUS -> {
                    logger.info("Ignoring status event of type ${it.eventType} for device ${it.deviceID}")
                }
                EventType.DEVICE_CONNECTION_STATUS -> {
                    statusEventsScope.launch { subscribeToStatusEventsBody(it) }
                }
            }
        }
    }

    /**
     * Turns a package status event into an update-status message for the pending set-config
     * command of that device. Events with no pending command are dropped. A status equal to the
     * last one sent is suppressed for 5 minutes: sent at t, the same status at t+120 s is skipped,
     * and at t+301 s it is sent again.
     */
    private fun handleFirmwareUpgradeStatus(it: StatusEvent<JsonNode>) {
        val commandUpdateStatus: DeviceStatusUpdate = objectMapper.treeToValue(it.value)
        logger.info("Received firmware upgrade status from device ${it.deviceID} : $commandUpdateStatus")

        val commandInfo = commandIdMap[it.deviceID]

        if (commandInfo == null) {
            logger.info("No command in progress for device ${it.deviceID}, skipping")
            return
        }

        val currentTime = System.currentTimeMillis()
        val fiveMinutesInMillis = 300_000L

        // Only an identical status is throttled; any change of status is published at once,
        // whatever the time since the last one.
        if (commandInfo.lastStatus == commandUpdateStatus.status) {
            val timeSinceLastSent = currentTime - commandInfo.lastStatusSentTime
            if (timeSinceLastSent < fiveMinutesInMillis) {
                logger.info("Status ${commandUpdateStatus.status} already sent for device ${it.deviceID} ${timeSinceLastSent/1000} seconds ago, skipping (waiting for 5 minutes)")
                return
            } else {
                logger.info("Status ${commandUpdateStatus.status} already sent for device ${it.deviceID}, but 5 minutes have passed, sending again")
            }
        }

        // The commandId comes from the stored CommandInfo, because the status event itself carries
        // no command id that this code reads.
        val deviceCommandResponse = DeviceCommandResponse(
            commandUpdateStatus.code,
            commandUpdateStatus.message,
            "",
            commandInfo.commandId,
            commandUpdateStatus.status
        );

        val enrichedUpdate = UpdateStatusTelemetry(deviceCommandResponse)

        sendUpdateStatusTelemetry(enrichedUpdate, it.deviceID)

        // Recorded only after publishing, so the 5-minute window starts from the last actual send.
        commandInfo.lastStatus = commandUpdateStatus.status
        commandInfo.lastStatusSentTime = currentTime

        // OK and ERROR end the command; any other code keeps the entry so later progress statuses
        // can still be forwarded.
        if (commandUpdateStatus.code == DeviceStatusUpdate.StatusCode.OK || commandUpdateStatus.code == DeviceStatusUpdate.StatusCode.ERROR) {
            commandIdMap.remove(it.deviceID)
        }
    }

    /**
     * Publishes to the device's diagnostic topic with model and parent path taken from the cache.
     * When the device has no cached entry, the ?.toString() calls yield the text "null" for both
     * fields.
     */
    private fun sendUpdateStatusTelemetry(enrichedUpdate: UpdateStatusTelemetry, deviceID: String) {
        val edgeMessage = DeviceEdgeMessage(
            property = enrichedUpdate,
            deviceModel = lastDeviceDiagnosticSent[deviceID]?.deviceModel.toString(),
            parentPath = lastDeviceDiagnosticSent[deviceID]?.parentPath.toString(),
            type = DataType.JSON,
        )
        mqtt.sendMessage("device/$deviceID/diagnostic", objectMapper.writeValueAsString(edgeMessage))
    }

    /**
     * Fills model and parent path from the cache when the device is known, then publishes the
     * connection status before any further service call, so a failing lookup cannot hold it back.
     * On connect it subscribes to the device's commands and sends full diagnostics, with unchanged
     * properties dropped; on disconnect it unsubscribes.
     */
    internal suspend fun handleDeviceConnectionStatus(it: StatusEvent<JsonNode>) {
        val deviceConnectionStatus =
            objectMapper.convertValue<DeviceConnectionStatus>(it.value)
        if (lastDeviceDiagnosticSent.containsKey(deviceConnectionStatus.id)) {
            deviceConnectionStatus.deviceModel =
                lastDeviceDiagnosticSent[deviceConnectionStatus.id]?.deviceModel.toString()
            deviceConnectionStatus.parentPath =
                lastDeviceDiagnosticSent[deviceConnectionStatus.id]?.parentPath.toString()
        }
        sendUpdateStatusConnection(it.deviceID, deviceConnectionStatus)
        if (deviceConnectionStatus.connected) {
            subscribeToDeviceCommands(it.deviceID)
            val device = client.getDevice(it.deviceID).content
            sendDeviceDiagnosticToMqtt(device, null, true)
        } else {
            mqtt.unsubscribeToDeviceCommands(it.deviceID)
        }
    }

    private fun sendUpdateStatusConnection(
        deviceID: String,
        connectionStatus: ConnectionStatus
    ) {
        mqtt.sendMessage("device/$deviceID/connection", objectMapper.writeValueAsString(connectionStatus))
    }
    /**
     * First run and period are both config.agent.sendTelemetryMs. Each run blocks the Timer thread
     * for the whole retry sequence, up to 330 s of waits, and fixed-rate scheduling then runs
     * delayed executions back to back to catch up.
     */
    private fun scheduleSendTelemetryTask() {
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runBlocking {
                    scheduleSendTelemetryTaskBody()
                }
            }
        }, config.agent.sendTelemetryMs, config.agent.sendTelemetryMs)
    }

    /**
     * The host is addressed as a device whose id is its hostname. Only ConnectException is caught;
     * a missed subscription is added later, when the periodic send reconciles subscriptions, which
     * includes the hostname.
     */
    private fun subscribeToHostCommands() {
        try {
            logger.info("Subscribing to host commands")
            val hostinfo = runBlocking {
                client.getHostInfo().content
            }
            subscribeToDeviceCommands(hostinfo.hostname.toString())
        } catch (e: ConnectException) {
            logger.error("Command Subscription failed. Subscription will be handled on next telemetry send")
        }
    }

    /**
     * Subscribes to commands for every listed device at startup. On ConnectException nothing is
     * subscribed until the next successful telemetry send reconciles the list.
     */
    private fun subscribeToDeviceCommands() {
        try {
            logger.info("Subscribing to device commands")
            val deviceList = runBlocking { client.listDevices().content }
            val deviceListIds = Utils.getDeviceListIds(deviceList)
            deviceListIds.forEach(this::subscribeToDeviceCommands)
        } catch (e: ConnectException) {
            logger.error("Command Subscription failed. Subscription will be handled on next telemetry send")
        }
    }

    /**
     * All command topics share one callback; the device and command name are recovered from the
     * topic in handleCommandRequest.
     */
    private fun subscribeToDeviceCommands(deviceId: String){
        mqtt.subscribeToDeviceCommands(deviceId) { topic, body ->
            handleCommandRequest(topic, body)
        }
    }

    /**
     * Reconciles MQTT command subscriptions with the service's device list plus the host. For
     * example, listed [A, B] with host H against subscribed [A, C] subscribes B and H and
     * unsubscribes C. It relies on hostname having been set first, which sendAllDiagnosticsToMqtt
     * does.
     */
    private fun subscribeToDeviceCommands(deviceList: List<Device>) {
        logger.debug("Checking for device connection or disconnection")
        val deviceIdList = Utils.getDeviceListIds(deviceList).toMutableList()
        deviceIdList.add(hostname)
        val deviceIdCommandsSubscribed = mqtt.getDeviceIdCommandsSubscribed()
        deviceIdCommandsSubscribed.forEach {
            logger.info("Currently subscribed to device commands for device $it")
        }
        // Sets are compared so duplicates and ordering differences alone do not trigger any
        // subscribe or unsubscribe.
        if (deviceIdList.toSet() != deviceIdCommandsSubscribed.toSet()) {
            logger.info("Found a discrepancy between device connected on DIS and mqtt command subscription")
            val newDevices = deviceIdList - deviceIdCommandsSubscribed
            val removedDevices = deviceIdCommandsSubscribed - deviceIdList
            for(deviceId in newDevices) {
                logger.info("New device detected $deviceId")
                    subscribeToDeviceCommands(deviceId)
            }
            for(deviceId in removedDevices) {
                logger.info("Device removed $deviceId")
                mqtt.unsubscribeToDeviceCommands(deviceId)
            }
        } else {
            logger.debug("No discrepancy between device connected on DIS and mqtt command subscription")
        }
    }
    /**
     * Runs on the MQTT callback. It decodes the body and extracts the device and command from the
     * topic, then hands the work to the IO scope so the callback returns before any HTTP call.
     */
    private fun handleCommandRequest(topic: String, body: ByteArray) {
        logger.info("Received command from topic $topic")
        val deviceCommand = objectMapper.readValue<DeviceCommandMqtt>(body)
        val deviceId = Utils.getDeviceFromTopic(topic)
        val commandName = Utils.getCommandFromTopic(topic)
        
        deviceCommand.attachments?.let { attachments ->
            if (attachments.isNotEmpty()) {
                logger.info("Command contains ${attachments.size} attachments")
                attachments.forEach { attachment ->
                    logger.debug("Attachment: ${attachment.filePath}")
                }
            }
        }
        
        // A missing payload is shown as an empty string in the log only; the command object itself
        // keeps its null payload.
        val commandPayload = deviceCommand.payload ?: ""
        logger.info("Received command $commandName on device $deviceId with payload $commandPayload")

        ioScope.launch { handleCommandRequestBody(commandName, deviceId, deviceCommand) }
    }

    /**
     * Reports a failed command on its response topic. SdsNotFoundException maps to "Device not
     * found" with SDS_DEVICE_NOT_FOUND, and every other Throwable maps to "Command failed" with
     * SDS_INTERNAL_ERROR. Commands without a response topic get no reply.
     */
    fun handleException(e: Throwable, deviceCommand: DeviceCommandMqtt) {
        logger.error("Exception $e", e)
        val message = if (e is SdsNotFoundException) {
            "Device not found"
        } else {
            "Command failed"
        }
        val statusCode = if (e is SdsNotFoundException) {
            CommandStatusCode.SDS_DEVICE_NOT_FOUND
        } else {
            CommandStatusCode.SDS_INTERNAL_ERROR
        }

        deviceCommand.responseTopic?.let {
            mqtt.sendMessage(
                it, Utils.buildCommandResponseAsString(
                    DeviceCommandResponse.StatusCode.ERROR, message, "", deviceCommand.commandId, statusCode
                )
            )
        }
    }


    /**
     * Copies the request's commandId into the service response so the requester can match the
     * reply.
     */
    suspend fun handleGetConfigCommand(deviceId: String, deviceCommand: DeviceCommandMqtt) {
        logger.info("Get configuration from device $deviceId")
        val res = client.getConfig(deviceId).copy(commandId = deviceCommand.commandId)
        logger.info("Received response $res")
        val commandResponse = objectMapper.writeValueAsString(res)
        if (deviceCommand.responseTopic != null) {
            mqtt.sendMessage(
                deviceCommand.responseTopic, commandResponse
            )
        }
    }

    /**
     * Requires at least one attachment; only the first one is used. The package is downloaded
     * through the storage module on the edge host, using ConfigHelper.config rather than this
     * instance's config, with progress published as IN_PROGRESS. A successful setConfig sends no
     * reply here; completion arrives later through package status events. Download failures
     * propagate to handleCommandRequestBody.
     */
    suspend fun handleSetConfigCommand(deviceId: String, deviceCommand: DeviceCommandMqtt) {
        logger.info("Set configuration from device $deviceId")
        if (deviceCommand.attachments?.isNotEmpty() == true) {
            val firmwareConfig = ConfigHelper.config.files
            val edgeConfig = ConfigHelper.config.edge
            val storageModuleClient =
                StorageModuleClient(
                    firmwareConfig.protocol,
                    edgeConfig.host,
                    firmwareConfig.port
                )
            sendCommandProgress(deviceCommand, "Downloading package on agent: 0%", CommandStatusCode.SDS_PACKAGE_DOWNLOADING)
            val configUri = storageModuleClient.downloadFile(deviceCommand.attachments.first().filePath, {
                sendCommandProgress(deviceCommand, "Downloading package on agent: $it%", CommandStatusCode.SDS_PACKAGE_DOWNLOADING)
            })
            sendCommandProgress(deviceCommand, "Package downloaded", CommandStatusCode.SDS_PACKAGE_DOWNLOADED)
            logger.info("Payload ${deviceCommand.payload}")
            try {
                // Stored before the call so status events that arrive while setConfig is still
                // running find the pending command.
                commandIdMap[deviceId] = CommandInfo(deviceCommand.commandId)
                logger.info("Setting config from file $configUri on device $deviceId")
                val res = client.setConfig(deviceId, configUri).copy(commandId = deviceCommand.commandId)
                logger.info("Received response $res")
            } catch (e: ClientRequestException) {
                logger.error("Set config failed", e)
                commandIdMap.remove(deviceId)
                deviceCommand.responseTopic?.let {
                    mqtt.sendMessage(it, Utils.buildCommandResponseAsString(
                        DeviceCommandResponse.StatusCode.ERROR, "Set config failed", "", deviceCommand.commandId,
                        CommandStatusCode.SDS_INVALID_REQUEST
                    ))
                }
            } catch (e: ServerResponseException) {
                logger.error("Set config failed", e)
                commandIdMap.remove(deviceId)
                deviceCommand.responseTopic?.let {
                    mqtt.sendMessage(it, Utils.buildCommandResponseAsString(
                        DeviceCommandResponse.StatusCode.ERROR, "Set config failed", "", deviceCommand.commandId,
                        CommandStatusCode.SDS_INVALID_REQUEST
                    ))
                }
            }
        } else {
            deviceCommand.responseTopic?.let {
                mqtt.sendMessage(it, Utils.buildCommandResponseAsString(
                    DeviceCommandResponse.StatusCode.ERROR, "Set config failed: body was empty", "", deviceCommand.commandId,
                    CommandStatusCode.SDS_INVALID_REQUEST
                ))
            }
        }
    }

    /**
     * Progress replies always use IN_PROGRESS status; they are skipped when the command has no
     * response topic.
     */
    private fun sendCommandProgress(deviceCommand: DeviceCommandMqtt, message: String, commandStatusCode: CommandStatusCode) {
        val commandMessage = Utils.buildCommandResponseAsString(
            DeviceCommandResponse.StatusCode.IN_PROGRESS, message, "", deviceCommand.commandId, commandStatusCode)
        deviceCommand.responseTopic?.let{
            mqtt.sendMessage(it, commandMessage)
        }
    }

    /**
     * Used for every command name without a dedicated handler. It forwards the name and the raw,
     * possibly null payload to the service and relays the response with the request's commandId.
     */
    suspend fun handleGenericCommand(
        deviceId: String,
        commandName: String,
        deviceCommand: DeviceCommandMqtt
    ) {
        val commandPayload = deviceCommand.payload ?: ""
        logger.info("Sending command $commandName on device $deviceId with payload $commandPayload")
        val res = client.sendCommand(deviceId, commandName, deviceCommand.payload)
                .copy(commandId = deviceCommand.commandId)
        logger.info("Received response $res")
        if (deviceCommand.responseTopic != null) {
            mqtt.sendMessage(
                deviceCommand.responseTopic, objectMapper.writeValueAsString(res)
            )
        }
    }

    /**
     * Commands addressed to hostname go to the host, and any other id is looked up as a device.
     * Properties are always included here, so the cache is refreshed even when unchanged. The OK
     * reply is sent only after publishing has succeeded; an exception skips it and reaches
     * handleException.
     */
    suspend fun handleRefreshConfigDiagnosticCommand(
        deviceId: String,
        deviceCommand: DeviceCommandMqtt
    ) {
        if (deviceId == hostname) {
            sendHostDiagnosticToMqtt(false)
        } else {
            val device = client.getDevice(deviceId).content
            sendDeviceDiagnosticToMqtt(device, null, false)
        }
        deviceCommand.responseTopic?.let {
            val commandResponseString =
                Utils.buildCommandResponseAsString(
                    DeviceCommandResponse.StatusCode.OK, "GetDiagnostic success", "",
                    deviceCommand.commandId, CommandStatusCode.SUCCESS
                )
            mqtt.sendMessage(it, commandResponseString)
        }
    }

    /**
     * Publishes telemetry only for the addressed device. Its children, if any, get full
     * diagnostics through sendDeviceTelemetriesToMqtt's recursion.
     */
    suspend fun handleRefreshConfigTelemetriesCommand(
        deviceId: String,
        deviceCommand: DeviceCommandMqtt
    ) {
        if (deviceId == hostname) {
            sendHostTelemetriesToMqtt()
        } else {
            val device = client.getDevice(deviceId).content
            sendDeviceTelemetriesToMqtt(device, null)
        }
        deviceCommand.responseTopic?.let {
            val commandResponseString =
                Utils.buildCommandResponseAsString(
                    DeviceCommandResponse.StatusCode.OK, "GetTelemetries success", "",
                    deviceCommand.commandId, CommandStatusCode.SUCCESS
                )
            mqtt.sendMessage(it, commandResponseString)
        }
    }

    /**
     * Properties for a non-host device are published for the whole device tree, starting from a
     * fresh service lookup by id.
     */
    suspend fun handleRefreshConfigPropertiesCommand(
        deviceId: String,
        deviceCommand: DeviceCommandMqtt
    ) {
        if (deviceId == hostname) {
            sendHostPropertiesToMqtt()
        } else {
            sendDevicePropertiesToMqtt(deviceId)
        }
        deviceCommand.responseTopic?.let {
            val commandResponseString =
                Utils.buildCommandResponseAsString(
                    DeviceCommandResponse.StatusCode.OK, "GetProperties success", "",
                    deviceCommand.commandId, CommandStatusCode.SUCCESS
                )
            mqtt.sendMessage(it, commandResponseString)
        }
    }

    /**
     * Publishes only load, memory and disk figures. The topic uses the service's hostname, while
     * deviceModel uses the cached hostname field.
     */
    @WithSpan
    private suspend fun sendHostTelemetriesToMqtt() {
        logger.info("Sending host telemetries to mqtt")
        val hostInfo = client.getHostInfo().content
        logger.debug("Host info received\n$hostInfo")

        val telemetry = Host(
            cpuLoad = hostInfo.cpuLoad,
            jvmFreeMemoryMB = hostInfo.jvmFreeMemoryMB,
            physicalMemoryFreeMB = hostInfo.physicalMemoryFreeMB,
            diskInfo = hostInfo.diskInfo
        )

        val edgeMessage = HostEdgeMessage(telemetry = telemetry, deviceModel = this.hostname)
        logger.info("Sending for host ${hostInfo.hostname} telemetries $edgeMessage")

        mqtt.sendMessage("device/${hostInfo.hostname}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
    }

    /**
     * Publishes stats and health under the device's model and parent path, then recurses into the
     * children with full diagnostics, where unchanged properties are dropped. deviceTelemetry is
     * used only in the debug log.
     */
    @WithSpan
    private suspend fun sendDeviceTelemetriesToMqtt(
        device: Device,
        parentPath: String?
    ) {
        val deviceId = device.id
        logger.info("Get telemetry for device $deviceId")
        val deviceHealth = client.getHealth(deviceId).content
        val deviceStats = client.getStats(deviceId).content
        val deviceTelemetry = deviceHealth + deviceStats
        logger.debug("Telemetry received\n$deviceTelemetry")

        val telemetry = StatsHealthTelemetry(stats = deviceStats, health = deviceHealth)

        val deviceModel = device.model;
        // Parent paths are passed with a trailing "/", which is trimmed here: "H/A/" is published
        // as "H/A". A null parent path means a top-level device, placed under hostname.
        val path = if (!parentPath.isNullOrEmpty()) {
            parentPath.substring(0, parentPath.length - 1)
        } else {
            this.hostname
        }

        val edgeMessage = DeviceEdgeMessage(
            telemetry = telemetry,
            deviceModel = deviceModel,
            parentPath = path
        )

        logger.info("Sending telemetry for device ${device.id} telemetry $edgeMessage")
        mqtt.sendMessage("device/${device.id}/diagnostic", objectMapper.writeValueAsString(edgeMessage))

        if (device.children.isNullOrEmpty()) {
            return
        }
        // Callers pass null or a path ending in "/". Top-level device A under host H gives its
        // children "H/A/", and their children get "H/A/B/".
        val childParentPath = "${parentPath ?: "$hostname/"}${device.id}/"
        device.children.forEach {
            sendDeviceDiagnosticToMqtt(it, childParentPath, true)
        }
    }

    /**
     * Publishes host properties and records them as last sent, so the next periodic host
     * diagnostic can drop them if they are unchanged.
     */
    @WithSpan
    private suspend fun sendHostPropertiesToMqtt() {
        logger.info("Sending host properties to mqtt")
        val hostInfo = client.getHostInfo().content
        logger.debug("Host info received\n$hostInfo")

        val prop = Host(
            hostname = hostInfo.hostname,
            osName = hostInfo.osName,
            osVersion = hostInfo.osVersion,
            osArch = hostInfo.osArch,
            cpuCores = hostInfo.cpuCores,
            jvmMaxMemoryMB = hostInfo.jvmMaxMemoryMB,
            physicalMemoryTotalMB = hostInfo.physicalMemoryTotalMB,
            networkInterfaces = hostInfo.networkInterfaces
        )

        val edgeMessage = HostEdgeMessage(property = prop, deviceModel = this.hostname)
        logger.info("Sending for host ${hostInfo.hostname} properties $edgeMessage")

        mqtt.sendMessage("device/${hostInfo.hostname}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
        lastHostPropSent = prop
    }


    /**
     * Looks the device up by id and publishes properties for it and its whole subtree as a
     * top-level device.
     */
    private suspend fun sendDevicePropertiesToMqtt(deviceId: String) {
        val device = client.getDevice(deviceId).content
        sendDevicePropertiesToMqtt(device, null)
    }

    /**
     * Publishes the device's info as properties and updates the cache: a device seen for the first
     * time stores the whole message, and a known device has only its property replaced. It then
     * recurses into the children with the child parent path.
     */
    @WithSpan
    private suspend fun sendDevicePropertiesToMqtt(
        device: Device,
        parentPath: String?
    ) {
        val deviceId = device.id
        logger.info("Get properties for device $deviceId")
        val deviceProperties = client.getInfo(deviceId).content
        val property = InfoTelemetry(info = deviceProperties)

        val deviceModel = device.model
        val path = if (!parentPath.isNullOrEmpty()) {
            parentPath.substring(0, parentPath.length - 1)
        } else {
            this.hostname
        }

        val edgeMessage = DeviceEdgeMessage(
            property = property,
            deviceModel = deviceModel,
            parentPath = path
        )
        val sendTelemetryTopic = "device/$deviceId/diagnostic"

        mqtt.sendMessage(sendTelemetryTopic, objectMapper.writeValueAsString(edgeMessage))
        if (!lastDeviceDiagnosticSent.containsKey(device.id)) {
            lastDeviceDiagnosticSent[device.id] = edgeMessage
        } else {
            lastDeviceDiagnosticSent[device.id]?.property = edgeMessage.property
        }

        if (device.children.isNullOrEmpty()) {
            return
        }
        val childParentPath = "${parentPath ?: "$hostname/"}${device.id}/"
        device.children.forEach {
            sendDevicePropertiesToMqtt(it, childParentPath)
        }
    }

    /**
     * Host first, because it sets hostname, which the subscription reconciliation and device
     * parent paths need. Then it lists devices, reconciles command subscriptions and sends
     * diagnostics per device. Any exception ends the round with false, and devices after the
     * failing one are not sent in that round.
     */
    @WithSpan
    private suspend fun sendAllDiagnosticsToMqtt(): Boolean {
        try {
            logger.info("Sending telemetry to mqtt")
            sendHostDiagnosticToMqtt(true)
            logger.info("Listing devices")
            val deviceList = client.listDevices().content
            subscribeToDeviceCommands(deviceList)
            if (deviceList.isEmpty()) {
                logger.info("No device connected")
            }
            for (device in deviceList) {
                sendDeviceDiagnosticToMqtt(device, null, true)
            }
        } catch (e:Exception) {
            logger.error("Failed to send telemetries: ${e.message}")
            return false
        }
        return true
    }

    /**
     * With discardAlreadySentProperties false, properties are always sent and cached. With true,
     * properties equal to lastHostPropSent are nulled out. The first call, with nothing cached,
     * sends and caches them; a later call with identical values sends only telemetry and leaves
     * the cache as it is.
     */
    @WithSpan
    private suspend fun sendHostDiagnosticToMqtt(discardAlreadySentProperties: Boolean) {

        logger.info("Sending host diagnostic to mqtt")
        val hostInfo = client.getHostInfo().content
        logger.debug("Host diagnostic received\n$hostInfo")
        // Refreshed on every call, so a hostname change on the service side becomes the new root
        // path and host command id.
        this.hostname = hostInfo.hostname.toString();
        if (!sentHostConnected) {
            sendUpdateStatusConnection(hostInfo.hostname.toString(), HostConnectionStatus(hostInfo.hostname.toString(), true))
            sentHostConnected = true;
        }
        val telemetry = Host(
            cpuLoad = hostInfo.cpuLoad,
            jvmFreeMemoryMB = hostInfo.jvmFreeMemoryMB,
            physicalMemoryFreeMB = hostInfo.physicalMemoryFreeMB,
            diskInfo = hostInfo.diskInfo
        )

        val prop = Host(
            hostname = hostInfo.hostname,
            osName = hostInfo.osName,
            osVersion = hostInfo.osVersion,
            osArch = hostInfo.osArch,
            cpuCores = hostInfo.cpuCores,
            jvmMaxMemoryMB = hostInfo.jvmMaxMemoryMB,
            physicalMemoryTotalMB = hostInfo.physicalMemoryTotalMB,
            networkInterfaces = hostInfo.networkInterfaces
        )

        // Carries both telemetry and properties; the property field may be nulled below before
        // serialization.
        val edgeMessage = HostEdgeMessage(telemetry = telemetry, property = prop, deviceModel = this.hostname)

        var toUpdate = false
        if (!discardAlreadySentProperties) {
            toUpdate = true
        } else {
            if (lastHostPropSent == edgeMessage.property) {
                edgeMessage.property = null
            } else {
                toUpdate = true
            }
        }
        logger.info("Sending for host ${hostInfo.hostname} diagnostic $edgeMessage")

        mqtt.sendMessage("device/${hostInfo.hostname}/diagnostic", objectMapper.writeValueAsString(edgeMessage))

        if (toUpdate) {
            lastHostPropSent = edgeMessage.property
        }
    }

    /**
     * Builds telemetry and properties for one device and then takes one of three paths. A forced
     * send publishes everything and updates the cache. A first-seen device publishes everything
     * and stores the message. A known device compares properties with the cache and omits them
     * when they are equal. It recurses into the children with the same flag.
     */
    @WithSpan
    private suspend fun sendDeviceDiagnosticToMqtt(
        device: Device,
        parentPath: String?,
        discardAlreadySentProperties: Boolean
    ) {
        val deviceId = device.id
        logger.info("Get diagnostic for device $deviceId")
        val deviceHealth = client.getHealth(deviceId).content
        val deviceStats = client.getStats(deviceId).content
        val deviceTelemetry = deviceHealth + deviceStats
        logger.debug("Telemetry received\n$deviceTelemetry")
        val deviceProperties = client.getInfo(deviceId).content
        logger.debug("Properties received\n$deviceProperties")

        val telemetry = StatsHealthTelemetry(stats = deviceStats, health = deviceHealth)
        val property = InfoTelemetry(info = deviceProperties)

        val deviceModel = device.model
        val path = if (!parentPath.isNullOrEmpty()) {
            parentPath.substring(0, parentPath.length - 1)
        } else {
            this.hostname
        }
        val edgeMessage = DeviceEdgeMessage(
            telemetry = telemetry, property = property, deviceModel = deviceModel,
            parentPath = path
        )
        if (!discardAlreadySentProperties) {
            logger.info("Sending for device ${device.id} diagnostic $edgeMessage")
            mqtt.sendMessage("device/${device.id}/diagnostic", objectMapper.writeValueAsString(edgeMessage))

            // A new device stores the whole message; a known one has only its cached property
            // replaced, so model and parent path keep their first-seen values.
            if (!lastDeviceDiagnosticSent.containsKey(device.id)) {
                lastDeviceDiagnosticSent[device.id] = edgeMessage
            } else {
                lastDeviceDiagnosticSent[device.id]?.property = edgeMessage.property
            }

        } else {
            if (!lastDeviceDiagnosticSent.containsKey(device.id)) {
                logger.info("Sending for device ${device.id} diagnostic $edgeMessage")
                mqtt.sendMessage("device/${device.id}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
                lastDeviceDiagnosticSent[device.id] = edgeMessage
            } else {
                var toUpdate = false
                // Relies on the equals of the property type. When equal, the message goes out with
                // telemetry only and the cache is left as it is.
                if (lastDeviceDiagnosticSent[device.id]?.property == edgeMessage.property) {
                    edgeMessage.property = null
                } else {
                    toUpdate = true
                }
                logger.info("Sending for device ${device.id} diagnostic $edgeMessage")
                mqtt.sendMessage("device/${device.id}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
                if (toUpdate) {
                    lastDeviceDiagnosticSent[device.id]?.property = edgeMessage.property
                }
            }
        }

        if (device.children.isNullOrEmpty()) {
            return
        }
        val childParentPath = "${parentPath ?: "$hostname/"}${device.id}/"
        device.children.forEach {
            sendDeviceDiagnosticToMqtt(it, childParentPath, discardAlreadySentProperties)
        }
    }

    /**
     * The timer is cancelled first so no new periodic run starts; cancelling does not stop a run
     * already in progress. The host disconnection is skipped when no host diagnostic ever
     * succeeded, leaving hostname empty.
     */
    suspend fun close() {
        timer.cancel()
        try {
            val deviceList = client.listDevices().content
            sendDisconnectionEventToAllDevices(deviceList)
            if (hostname != "") {
                sendUpdateStatusConnection(hostname, HostConnectionStatus(hostname, false))
            }
        } finally {
            // Disconnect comes last so the disconnection events above can still be published, and
            // runs even when the service can't be reached.
            this.mqtt.disconnect()
        }
    }

    /**
     * Publishes "disconnected" for every device, recursing depth-first into children. The parent
     * path comes from the cache and is the text "null" for devices never published.
     */
    private fun sendDisconnectionEventToAllDevices(deviceList: List<Device>) {
        for (device in deviceList) {
            sendUpdateStatusConnection(
                device.id, DeviceConnectionStatus(
                    device.id, false, device.model, lastDeviceDiagnosticSent[device.id]?.parentPath.toString()
                )
            )
            sendDisconnectionEventToAllDevices(device.children)
        }
    }

}

// Status events are processed on a single dedicated thread
private val statusEventsScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("StatusEvents"))

/**
 * Shared by every instance for command handling and edge-reconnect resends. SupervisorJob keeps
 * one failed coroutine from cancelling the others, and close() does not cancel this scope.
 */
private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Callback that does nothing.
 */
private object GatewayCommManagerNoop : () -> Unit {
    // Both the invocation and the helper do nothing, so passing this object triggers no action.
    override fun invoke() = doNothing()

    private fun doNothing() {
        /// nothing to do
    }
}

/**
 * Picks the handler by exact, case-insensitive comparison with the known command names, checked in
 * the order written, and sends anything else to the generic handler. Every Throwable from a
 * handler is caught and reported on the response topic through handleException.
 */
private suspend fun GatewayCommManager.handleCommandRequestBody(commandName: String, deviceId:String, deviceCommand: DeviceCommandMqtt) {
    try {
        when {
            commandName.equals(REFRESH_CONFIG_PROPERTIES, ignoreCase = true) -> {
                handleRefreshConfigPropertiesCommand(deviceId, deviceCommand)
            }
            commandName.equals(GET_CONFIG, ignoreCase = true) -> {
                handleGetConfigCommand(deviceId, deviceCommand)
            }
            commandName.equals(SET_CONFIG, ignoreCase = true) -> {
                handleSetConfigCommand(deviceId, deviceCommand)
            }
            commandName.equals(REFRESH_CONFIG_TELEMETRIES, ignoreCase = true) -> {
                handleRefreshConfigTelemetriesCommand(deviceId, deviceCommand)
            }
            commandName.equals(REFRESH_CONFIG_DIAGNOSTIC, ignoreCase = true) -> {
                handleRefreshConfigDiagnosticCommand(deviceId, deviceCommand)
            }
            else -> {
                // any other command name goes to the generic handler
                handleGenericCommand(deviceId, commandName, deviceCommand)
            }
        }
    } catch (t: Throwable) {
        handleException(t, deviceCommand)
    }
}

/**
 * retry=10 allows up to 12 attempts per tick. The catch keeps an exception from escaping run(),
 * which would end the Timer thread and cancel all later runs.
 */
private suspend fun GatewayCommManager.scheduleSendTelemetryTaskBody() {
    try {
        sendAllTelemetriesWithRetry(10)
    } catch (ex: Exception) {
        logger.error("Telemetry send task failed", ex)
    }
}

/**
 * Runs on the IO scope after the edge reports online; retry=2 allows up to 4 attempts with 90 s of
 * waiting.
 */
private suspend fun GatewayCommManager.subscribeToEdgeStatusBody() {
    sendAllTelemetriesWithRetry(2)
}

/**
 * Runs on the single status-event thread, so connection changes for devices are applied strictly
 * one after another.
 */
private suspend fun GatewayCommManager.subscribeToStatusEventsBody(statusReceived: StatusEvent<JsonNode>) {
    handleDeviceConnectionStatus(statusReceived)
}
