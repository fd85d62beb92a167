/*
 * Gives message payloads an apiVersion with a fixed default; being inherited, it is left out of
 * subclass data-class equality and copies.
 */
package com.belnozo.agent.model.common

open class BaseMessagePayload(
    val apiVersion: String = "1.1.2"
)
