/*
 * Helpers for reading MQTT topic segments, building JSON command responses with the shared mapper,
 * merging nested maps, flattening a device tree into ids, and choosing the WebSocket scheme and
 * operating system.
 */
package com.belnozo.agent.utils

import com.belnozo.agent.config.ConfigHelper
import com.belnozo.agent.model.common.CommandStatusCode
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse
import com.belnozo.agent.model.service.messages.Device
import com.fasterxml.jackson.module.kotlin.convertValue

import io.ktor.http.URLProtocol

object Utils {

    fun getDeviceFromTopic(topic: String): String {
        val topicSplit = topic.split('/')
        // Second segment: for device/abc/command/reboot this returns abc; a topic without a slash
        // throws IndexOutOfBoundsException.
        return topicSplit[1]
    }

    fun getCommandFromTopic(topic: String): String {
        val topicSplit = topic.split('/')
        // Last segment, e.g. reboot for device/abc/command/reboot; a topic without a slash returns
        // the whole topic.
        return topicSplit.last()
    }

    /**
     * content is first converted by the mapper into plain JSON-shaped values, and the status code
     * is passed as its string form.
     */
    fun buildCommandResponseAsString(
        code: Int,
        message: String?,
        content: Any?,
        commandId: String,
        commandStatusCode: CommandStatusCode
    ) = objectMapper.writeValueAsString(
        DeviceCommandResponse(
            code = code,
            message = message,
            content = if(content != null) objectMapper.convertValue<Any>(content) else null,
            commandId = commandId,
            "$commandStatusCode"
        )
    )

    fun getCommandTopicFromDeviceId(deviceId: String): String {
        return deviceCommandTopic.format(deviceId)
    }

    /**
     * second is applied first and first after it, so inner maps are merged and first wins on
     * shared inner keys: second {a:{x:1}} with first {a:{x:2,y:3}} gives {a:{x:2,y:3}}. Outer keys
     * keep the order in which they first appear.
     */
    fun mergeMaps(
        first: Map<String, Map<String, Any>>,
        second: Map<String, Map<String, Any>>
    ): Map<String, MutableMap<String, Any>> {
        val resultMap = LinkedHashMap<String, MutableMap<String, Any>>()

        second.forEach {
            if (!resultMap.containsKey(it.key)) {
                resultMap[it.key] = LinkedHashMap()
            }
            resultMap[it.key]?.putAll(it.value)
        }
        first.forEach {
            if (!resultMap.containsKey(it.key)) {
                resultMap[it.key] = LinkedHashMap()
            }
            resultMap[it.key]?.putAll(it.value)
        }
        return resultMap
    }

    /**
     * Depth-first pre-order: each device's id comes before the ids of its children.
     */
    fun getDeviceListIds(deviceList: List<Device>): List<String> {
        val res = ArrayList<String>()
        deviceList.forEach { it -> run {
            res.add(it.id)
            res.addAll(getDeviceListIds(it.children))
        }
        }
        return res
    }

    fun getWebSocketProtocol(): URLProtocol {
        return if (ConfigHelper.config.service.tlsEnabled) URLProtocol.WSS else URLProtocol.WS
    }

    fun getOS(): OS {
        val os = System.getProperty("os.name")
        return when {
            os.contains("Windows", ignoreCase = true) -> OS.WINDOWS
            os.contains("linux", ignoreCase = true) -> OS.LINUX
            else -> OS.UNKNOWN
        }
    }
}
