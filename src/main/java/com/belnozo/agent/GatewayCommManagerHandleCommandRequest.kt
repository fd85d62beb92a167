package com.belnozo.agent

import com.belnozo.agent.model.edge.messages.DeviceCommandMqtt

/**
 * Dispatches a command by name; any Throwable from a handler is passed to handleException with the
 * command instead of escaping.
 */
internal suspend fun GatewayCommManager.handleCommandRequestBody(commandName: String, deviceId:String, deviceCommand: DeviceCommandMqtt) {
    try {
        when {
            // Names are matched ignoring case, so "GETPROPERTIES" and "getProperties" reach the
            // same handler.
            commandName.equals("getProperties", ignoreCase = true) -> {
                handleRefreshConfigPropertiesCommand(deviceId, deviceCommand)
            }
            commandName.equals("getConfiguration", ignoreCase = true) -> {
                handleGetConfigCommand(deviceId, deviceCommand)
            }
            commandName.equals("setConfiguration", ignoreCase = true) -> {
                handleSetConfigCommand(deviceId, deviceCommand)
            }
            commandName.equals("getTelemetries", ignoreCase = true) -> {
                handleRefreshConfigTelemetriesCommand(deviceId, deviceCommand)
            }
            commandName.equals("getDiagnostic", ignoreCase = true) -> {
                handleRefreshConfigDiagnosticCommand(deviceId, deviceCommand)
            }
            else -> {
                // any other command name goes to the generic handler
                handleGenericCommand(deviceId, commandName, deviceCommand)
            }
        }
    } catch (t: Throwable) {
        // Catches Throwable, not just Exception, so errors also go to handleException.
        handleException(t, deviceCommand)
    }
}
