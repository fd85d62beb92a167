/*
 * Pairs an event type with a value of any type T, tagged with a device ID.
 */
package com.belnozo.agent.model.service.messages

data class StatusEvent<T>(
    val eventType: EventType,
    val value: T,
    val deviceID: String,
)
