/*
 * Builds a HOST edge message whose type is fixed to JSON and whose parentPath is null; telemetry
 * and property carry Host data and are omitted from the JSON when null.
 */
package com.belnozo.agent.model.agent.messages

import com.belnozo.agent.model.common.DataType
import com.belnozo.agent.model.service.messages.Host
import com.fasterxml.jackson.annotation.JsonInclude

class HostEdgeMessage(@JsonInclude(JsonInclude.Include.NON_NULL) val telemetry: Host? = null,
                      @JsonInclude(JsonInclude.Include.NON_NULL) var property: Host? = null,
                      deviceModel: String) : EdgeMessage(DataType.JSON, DeviceType.HOST, deviceModel, null)
