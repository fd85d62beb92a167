/*
 * Subclassing TypeReference keeps the DeviceStatusUpdate type visible at runtime for Jackson
 * deserialization.
 */
package com.belnozo.agent

import com.belnozo.agent.model.service.messages.DeviceStatusUpdate
import com.fasterxml.jackson.core.type.TypeReference

private class DeviceStatusUpdateTypeReference: TypeReference<DeviceStatusUpdate>()
