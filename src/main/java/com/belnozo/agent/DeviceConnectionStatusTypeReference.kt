/*
 * The anonymous-style TypeReference subclass preserves DeviceConnectionStatus as the target type
 * when Jackson reads JSON.
 */
package com.belnozo.agent

import com.belnozo.agent.model.service.messages.DeviceConnectionStatus
import com.fasterxml.jackson.core.type.TypeReference

private class DeviceConnectionStatusTypeReference: TypeReference<DeviceConnectionStatus>()
