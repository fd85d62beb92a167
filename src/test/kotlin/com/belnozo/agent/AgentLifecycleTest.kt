package com.belnozo.agent

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/** J1 start, J3 periodic diagnostics pass and J9 shutdown, in that order, on one agent. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AgentLifecycleTest {
    private val harness = AgentHarness(sendTelemetryMs = 2000)
    private val host = harness.host

    @AfterAll
    fun stop() = harness.close()

    @Test
    @Order(1)
    fun `start sends the host connected event and the first diagnostics`() {
        harness.startAgent()
        val connected = harness.waitFor("device/$host/connection")
        assertTrue(connected["connected"].asBoolean())
        assertEquals("HOST", connected["deviceType"].asText())

        val hostDiagnostic = harness.waitFor("device/$host/diagnostic")
        assertTrue(hostDiagnostic["telemetry"].has("cpuLoad"))
        assertEquals(host, hostDiagnostic["property"]["hostname"].asText())

        for ((id, parentPath) in listOf("SCN-001" to host, "SCN-001-BASE" to "$host/SCN-001", "SCN-002" to host)) {
            val diagnostic = harness.waitFor("device/$id/diagnostic")
            assertEquals(parentPath, diagnostic["parentPath"].asText(), id)
            assertTrue(diagnostic["telemetry"].has("health") && diagnostic.has("property"), id)
        }
    }

    @Test
    @Order(2)
    fun `a later pass leaves out unchanged properties and still sends telemetry`() {
        val from = harness.mark()
        for (topic in listOf("device/$host/diagnostic", "device/SCN-001-BASE/diagnostic")) {
            val later = harness.waitFor(topic, from)
            assertTrue(later.has("telemetry"), topic)
            assertFalse(later.has("property"), topic)
        }
    }

    @Test
    @Order(3)
    fun `close sends a disconnection event for every device and the host, then disconnects`() {
        val from = harness.mark()
        runBlocking { harness.agent.close() }
        for (id in listOf("SCN-001", "SCN-001-BASE", "SCN-002", host)) {
            assertFalse(harness.waitFor("device/$id/connection", from)["connected"].asBoolean(), id)
        }
        harness.waitFor("\$SYS/broker/clients/connected", from) { it.asInt() == 1 }
    }
}
