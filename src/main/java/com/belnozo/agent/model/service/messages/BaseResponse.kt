/*
 * Pairs an optional message with typed content as a message payload.
 */
package com.belnozo.agent.model.service.messages

import com.belnozo.agent.model.common.BaseMessagePayload

data class BaseResponse<out T>(
    val message: String?,
    val content: T
) : BaseMessagePayload()
