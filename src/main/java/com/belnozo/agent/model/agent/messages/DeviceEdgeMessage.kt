/*
 * Builds a DL edge message carrying optional telemetry or property payloads, each left out of the
 * JSON when null; the data type defaults to RAW_IHS unless given.
 */
package com.belnozo.agent.model.agent.messages

import com.belnozo.agent.model.common.DataType
import com.fasterxml.jackson.annotation.JsonInclude

@Suppress("unused")
class DeviceEdgeMessage(
  @JsonInclude(JsonInclude.Include.NON_NULL) val telemetry: Telemetry? = null,
  @JsonInclude(JsonInclude.Include.NON_NULL) var property: Telemetry? = null,
  deviceModel: String, parentPath: String,
  type: DataType = DataType.RAW_IHS
) : EdgeMessage(type, DeviceType.DL, deviceModel, parentPath)
