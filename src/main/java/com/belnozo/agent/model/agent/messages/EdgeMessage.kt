/*
 * Open base payload for host and device edge messages; host messages pass a null parentPath.
 */
package com.belnozo.agent.model.agent.messages

import com.belnozo.agent.model.common.BaseMessagePayload
import com.belnozo.agent.model.common.DataType

open class EdgeMessage(
  val type: DataType,
  val deviceType: DeviceType,
  val deviceModel: String,
  val parentPath: String?
) : BaseMessagePayload()
