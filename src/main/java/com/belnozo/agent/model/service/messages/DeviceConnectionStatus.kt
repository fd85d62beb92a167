/*
 * Connection status whose device type is fixed to DeviceType.DL, so callers pass only the id,
 * connection flag, model and parent path.
 */
package com.belnozo.agent.model.service.messages

import com.belnozo.agent.model.agent.messages.DeviceType

class DeviceConnectionStatus(
    id: String,
    connected: Boolean,
    deviceModel: String?,
    parentPath: String?
) : ConnectionStatus(id, connected, DeviceType.DL, deviceModel, parentPath)
