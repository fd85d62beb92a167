/*
 * Exercises edge status, scans, device connection, commands and package handling on one agent
 * built by @BeforeAll. The tests run in @Order and share state: the command counter, the
 * downloaded file and the package started by test 5, whose statuses test 6 checks using the
 * counter's last value. command publishes on device/<id>/command/<name> with its own reply topic
 * and gathers the replies; event resends a MiddlewareStandIn line until its MQTT result appears
 * after a mark.
 */
package com.belnozo.agent

import com.belnozo.agent.api.StorageModuleClient
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/** Edge status, scans, device connection, commands and package status, on one agent. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AgentJobsTest {
    /**
     * 600000 ms keeps the periodic telemetry pass out of the run, so diagnostics seen here come
     * from the events and commands under test.
     */
    private val harness = AgentHarness(sendTelemetryMs = 600000)
    private val host = harness.host
    /**
     * Source of the ids c1, c2 and so on; the single instance per class keeps the count across
     * tests.
     */
    private var commandIds = 0

    @BeforeAll
    fun start() {
        harness.startAgent()
    }

    @AfterAll
    fun stop() = harness.close()

    /** Sends a command and returns the replies on its response topic once one has [last] true. */
    private fun command(id: String, name: String, body: Map<String, Any> = emptyMap(), last: (JsonNode) -> Boolean = { true }): List<JsonNode> {
        val commandId = "c${++commandIds}"
        // The body map is added after the two fixed keys, so a body key of the same name would
        // replace them.
        harness.publish("device/$id/command/$name", mapOf("responseTopic" to "reply/$commandId", "commandId" to commandId) + body)
        harness.waitFor("reply/$commandId", test = last)
        // Reads every reply on the topic, not only the one that satisfied last, so progress
        // replies come back too; each must echo the command id.
        return harness.on("reply/$commandId").onEach { assertEquals(commandId, it["commandId"].asText()) }
    }

    /** Repeats a stand-in event until its result shows: the agent's WebSockets connect on their own time. */
    private fun event(line: String, topic: String, test: (JsonNode) -> Boolean = { true }): JsonNode {
        // from is taken before the first send, so only results of this event count.
        val from = harness.mark()
        harness.waitUntil(line) {
            // The line is resent every poll, roughly every 350 ms, so the agent may get the same
            // event more than once.
            harness.middleware.handle(line)
            Thread.sleep(300)
            harness.on(topic, from).any(test)
        }
        return harness.on(topic, from).first(test)
    }

    @Test
    @Order(1)
    fun `edge status connected brings a new diagnostics pass`() {
        val from = harness.mark()
        // connected=true on edge/status must bring fresh host and base-station diagnostics after
        // from.
        harness.publish("edge/status", mapOf("connected" to true))
        harness.waitFor("device/$host/diagnostic", from)
        harness.waitFor("device/SCN-001-BASE/diagnostic", from)
    }

    @Test
    @Order(2)
    fun `a scan arrives on the device's scan topic`() {
        // handle reads a scan line as scan, device id, symbology, content.
        val scan = event("scan SCN-002 EAN13 4006381333931", "device/SCN-002/scan")
        assertEquals("4006381333931", scan["content"].asText())
        assertEquals("EAN13", scan["symbology"].asText())
    }

    @Test
    @Order(3)
    fun `a device that connects gets its commands, until it disconnects`() {
        event("connect SCN-009", "device/SCN-009/connection") { it["connected"].asBoolean() }
        // No from is given, so any SCN-009 diagnostic so far can match; it must name the host as
        // its parent.
        assertEquals(host, harness.waitFor("device/SCN-009/diagnostic")["parentPath"].asText())
        assertEquals(200, command("SCN-009", "beep").single()["code"].asInt())

        event("disconnect SCN-009", "device/SCN-009/connection") { !it["connected"].asBoolean() }
        // The pause gives the agent time to drop SCN-009; the 2 s wait then gives a reply time to
        // show if one were sent.
        Thread.sleep(500)
        harness.publish("device/SCN-009/command/beep", mapOf("responseTopic" to "reply/gone", "commandId" to "gone"))
        Thread.sleep(2000)
        assertTrue(harness.on("reply/gone").isEmpty())
    }

    @Test
    @Order(4)
    fun `commands send their data and answer on the response topic`() {
        var from = harness.mark()
        assertEquals("GetProperties success", command("SCN-001", "GETPROPERTIES").single()["message"].asText())
        val properties = harness.waitFor("device/SCN-001/diagnostic", from)
        // A properties request must produce property without telemetry.
        assertTrue(properties.has("property") && !properties.has("telemetry"))

        from = harness.mark()
        assertEquals("GetTelemetries success", command("SCN-001", "getTelemetries").single()["message"].asText())
        assertTrue(harness.waitFor("device/SCN-001/diagnostic", from).has("telemetry"))

        // getDiagnostic is checked on a nested base station and on the host itself; both answers
        // must carry property and telemetry.
        for (id in listOf("SCN-001-BASE", host)) {
            from = harness.mark()
            assertEquals("GetDiagnostic success", command(id, "getDiagnostic").single()["message"].asText())
            val diagnostic = harness.waitFor("device/$id/diagnostic", from)
            assertTrue(diagnostic.has("property") && diagnostic.has("telemetry"), id)
        }

        val config = command("SCN-001", "getConfiguration").single()
        assertEquals("on", config["content"]["beeper"].asText())

        // MiddlewareStandIn echoes a generic command's payload as content, so times must come back
        // as 2.
        val generic = command("SCN-002", "beep", mapOf("payload" to mapOf("times" to 2))).single()
        assertEquals(200, generic["code"].asInt())
        assertEquals(2, generic["content"]["times"].asInt())
    }

    @Test
    @Order(5)
    fun `setConfiguration downloads the attachment with progress replies, then runs the package`() {
        // 4 MiB of random bytes gives a download long enough for many progress replies and a
        // byte-for-byte comparison.
        val data = Random.nextBytes(4 * 1024 * 1024)
        File(harness.filesFolder, "packages").mkdirs()
        File(harness.filesFolder, "packages/big.zip").writeBytes(data)
        val attachments = mapOf("attachments" to listOf(mapOf("filePath" to "packages/big.zip")))

        // Waiting stops at the Package downloaded reply; every reply up to and including it must
        // be a 202.
        val replies = command("SCN-001", "setConfiguration", attachments) { it["message"].asText() == "Package downloaded" }
        assertTrue(replies.size > 20, "${replies.size} replies")
        assertTrue(replies.all { it["code"].asInt() == 202 })
        assertEquals("SDS_PACKAGE_DOWNLOADED", replies.last()["commandStatusCode"].asText())
        // The download keeps the storage path under downloadPath.
        assertTrue(data.contentEquals(File("download/packages/big.zip").readBytes()))

        // the file is complete as soon as its path is returned, at every download
        val storage = StorageModuleClient("http", "127.0.0.1", harness.filesPort)
        // The file is deleted before each of the ten downloads, so the length check proves the
        // returned path already holds the whole file.
        repeat(10) {
            File("download/packages/big.zip").delete()
            val path = runBlocking { storage.downloadFile("packages/big.zip") {} }
            assertEquals(data.size.toLong(), File(path).length(), "download $it")
        }
    }

    @Test
    @Order(6)
    fun `package status reaches the device's diagnostic once per status until it ends`() {
        // Waits for the final 200 status of the package started by the setConfiguration of test 5.
        harness.waitFor("device/SCN-001/diagnostic") { it["property"]?.get("commandUpdateStatus")?.get("code")?.asInt() == 200 }
        val statuses = harness.on("device/SCN-001/diagnostic").mapNotNull { it["property"]?.get("commandUpdateStatus") }
        // the stand-in reports INSTALLING four times: the repeats within five minutes are dropped
        assertEquals(listOf("INSTALLING", "INSTALLED"), statuses.map { it["commandStatusCode"].asText() })
        // Test 5's setConfiguration is the last command sent, so commandIds still holds its
        // number.
        assertTrue(statuses.all { it["commandId"].asText() == "c$commandIds" })
    }

    @Test
    @Order(7)
    fun `failed commands answer with an error`() {
        val empty = command("SCN-001", "setConfiguration").single()
        assertEquals(500, empty["code"].asInt())
        assertEquals("Set config failed: body was empty", empty["message"].asText())

        val refused = command(host, "getConfiguration").single()
        assertEquals(500, refused["code"].asInt())
        assertEquals("SDS_INTERNAL_ERROR", refused["commandStatusCode"].asText())

        // A reply topic containing a wildcard cannot be published to; the next command must still
        // get exactly one reply.
        harness.publish("device/SCN-001/command/getConfiguration", mapOf("responseTopic" to "reply/#", "commandId" to "wildcard"))
        Thread.sleep(500)
        assertEquals(1, command("SCN-001", "getConfiguration").size)
    }
}
