/*
 * Reports whether the edge is connected, together with the inherited default apiVersion.
 */
package com.belnozo.agent.model.edge.messages

import com.belnozo.agent.model.common.BaseMessagePayload

data class EdgeStatus(
    val connected: Boolean
) : BaseMessagePayload()
