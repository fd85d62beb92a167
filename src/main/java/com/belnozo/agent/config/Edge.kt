/*
 * Holds the edge host, which migration defaults from the MQTT host.
 */
package com.belnozo.agent.config

data class Edge(var host: String)
