/*
 * Scan payload that is both a BaseMessagePayload and Telemetry, so it can be sent alone or as
 * device telemetry; content is untyped and may be null.
 */
package com.belnozo.agent.model.agent.messages

import com.belnozo.agent.model.common.BaseMessagePayload
import com.fasterxml.jackson.annotation.JsonProperty

class ScanEvent(@JsonProperty("content") var content: Any? = null,
                @JsonProperty("symbology") var symbology: String? = null,
                @JsonProperty("deviceID") var deviceID: String? = null) : BaseMessagePayload(), Telemetry
