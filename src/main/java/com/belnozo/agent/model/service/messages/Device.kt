/*
 * Describes one device and, through children, a tree of nested devices; children defaults to
 * empty.
 */
package com.belnozo.agent.model.service.messages

import com.belnozo.agent.model.common.BaseMessagePayload

data class Device(
    var id: String,
    var model: String,
    var serialNumber: String,
    var fwVersion: String,
    var children: List<Device> = ArrayList()
) : BaseMessagePayload()
