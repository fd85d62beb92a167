/*
 * Describes a command's reply: a numeric code, an optional message, content and attachments, and
 * the id of the command it answers.
 */
package com.belnozo.agent.model.edge.messages

import com.belnozo.agent.model.common.Attachment
import com.belnozo.agent.model.common.BaseMessagePayload

data class DeviceCommandResponse(
    val code: Int,
    val message: String?,
    val content: Any? = null,
    val commandId: String?,
    val commandStatusCode: String? = null,
    val attachments: List<Attachment>? = null
) : BaseMessagePayload() {
    /**
     * HTTP-style values meant for code; nothing limits code to these three.
     */
    object StatusCode {
        const val OK = 200
        const val IN_PROGRESS = 202
        const val ERROR = 500
    }
}
