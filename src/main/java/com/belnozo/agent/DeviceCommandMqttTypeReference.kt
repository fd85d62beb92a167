/*
 * Subclassing TypeReference keeps the DeviceCommandMqtt type visible at runtime for Jackson
 * deserialization.
 */
package com.belnozo.agent

import com.belnozo.agent.model.edge.messages.DeviceCommandMqtt
import com.fasterxml.jackson.core.type.TypeReference

private class DeviceCommandMqttTypeReference: TypeReference<DeviceCommandMqtt>()
