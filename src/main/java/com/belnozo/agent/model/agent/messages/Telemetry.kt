/*
 * Marker interface with no members; implementations fill a device edge message's telemetry or
 * property slots.
 */
package com.belnozo.agent.model.agent.messages

interface Telemetry
