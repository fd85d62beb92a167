/*
 * Tracks a command id with its mutable last status and send time, defaulting to null and 0.
 */
package com.belnozo.agent

data class CommandInfo(val commandId : String, var lastStatus : String? = null, var lastStatusSentTime : Long = 0)
