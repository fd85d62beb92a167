/*
 * Carries a host snapshot as a message payload: OS, CPU, JVM and physical memory in megabytes,
 * disks and network interfaces.
 */
package com.belnozo.agent.model.service.messages

import com.belnozo.agent.model.common.BaseMessagePayload

/**
 * Every field defaults to null, so a sender can fill in only what it gathered.
 */
data class Host(
    val hostname: String? = null,
    val osName: String? = null,
    val osVersion: String? = null,
    val osArch: String? = null,
    val cpuCores:  Int? = null,
    val cpuLoad: Double? = null,
    val jvmTotalMemoryMB:  Long? = null,
    val jvmFreeMemoryMB: Long? = null,
    val jvmMaxMemoryMB: Long? = null,
    val physicalMemoryTotalMB: Long? = null,
    val physicalMemoryFreeMB: Long? = null,
    val diskInfo: MutableMap<String,Pair<Long,Long>>? = null,
    val networkInterfaces: MutableMap<String, String>? = null
    ) : BaseMessagePayload()
