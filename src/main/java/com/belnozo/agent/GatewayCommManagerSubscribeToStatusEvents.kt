package com.belnozo.agent

import com.belnozo.agent.model.service.messages.StatusEvent
import com.fasterxml.jackson.databind.JsonNode

/**
 * Every status event is passed on to the connection-status handler.
 */
internal suspend fun GatewayCommManager.subscribeToStatusEventsBody(statusReceived: StatusEvent<JsonNode>) {
    handleDeviceConnectionStatus(statusReceived)
}
