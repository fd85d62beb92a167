/*
 * Telemetry variant wrapping a DeviceCommandResponse as the command's update status.
 */
package com.belnozo.agent.model.agent.messages

import com.belnozo.agent.model.edge.messages.DeviceCommandResponse

data class UpdateStatusTelemetry(val commandUpdateStatus: DeviceCommandResponse) : Telemetry
