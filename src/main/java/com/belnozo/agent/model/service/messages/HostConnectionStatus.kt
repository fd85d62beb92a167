/*
 * Host connection status: passes the id twice to ConnectionStatus, typed as HOST, with a null last
 * argument.
 */
package com.belnozo.agent.model.service.messages

import com.belnozo.agent.model.agent.messages.DeviceType

class HostConnectionStatus(
    id: String,
    connected: Boolean
) : ConnectionStatus(id, connected, DeviceType.HOST, id, null)
