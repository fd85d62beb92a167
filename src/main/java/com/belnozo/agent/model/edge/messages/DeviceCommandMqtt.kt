/*
 * Carries a command's id, optional payload, attachments and the topic to reply on; apiVersion
 * comes from the base default.
 */
package com.belnozo.agent.model.edge.messages

import com.belnozo.agent.model.common.Attachment
import com.belnozo.agent.model.common.BaseMessagePayload

data class DeviceCommandMqtt(
    val responseTopic: String?,
    val payload: Any? = null,
    val commandId: String,
    val attachments: List<Attachment>? = null
) : BaseMessagePayload()
