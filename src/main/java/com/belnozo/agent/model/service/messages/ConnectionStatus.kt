package com.belnozo.agent.model.service.messages

import com.belnozo.agent.model.agent.messages.DeviceType
import com.belnozo.agent.model.common.BaseMessagePayload

/**
 * Connection state of a device.
 * Subclasses set a fixed device type.
 */
open class ConnectionStatus(
    val id: String,
    val connected: Boolean,
    val deviceType: DeviceType,
    var deviceModel: String?,
    var parentPath: String?
) : BaseMessagePayload()
