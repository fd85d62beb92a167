package com.belnozo.agent.config

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs in its own JVM (surefire reuseForks=false): ConfigHelper reads ./config.toml once. */
class ConfigMigrationTest {
    @Test
    fun `a legacy config is migrated to version 2 and the old file kept`() {
        val legacy = """
            agent = {sendTelemetryMs=5000, downloadPath="download/", logLevel="INFO"}
            mqtt = {clientId="legacy-id", host="tcp://edgehost:1884", caFilePath="/etc/agent/ca.pem", crtFilePath="/etc/agent/agent.pem", keyFilePath="/etc/agent/agent.key"}
            firmware = {protocol="https", host="storage", port="8443", downloadTimeoutMs=1234}
            """.trimIndent()
        File("config.toml").writeText(legacy)
        File("config.toml.v1.backup").delete()

        val config = ConfigHelper.config

        assertEquals(2, config.version)
        assertEquals(1884, config.mqtt.port)
        assertEquals("tcp", config.mqtt.protocol)
        assertEquals(FileConf("https", 8443, 1234), config.files)
        assertEquals(Edge("storage"), config.edge)
        assertEquals(legacy, File("config.toml.v1.backup").readText())
        val rewritten = File("config.toml").readText()
        assertTrue(rewritten.contains("version = 2"), rewritten)
        // The rewritten mqtt entry replaces the legacy client id legacy-id with the ${random.uuid}
        // placeholder and keeps all three certificate paths.
        assertTrue(rewritten.contains("mqtt = {clientId=\"\${random.uuid}\", port=1884, protocol=\"tcp\", caFilePath=\"/etc/agent/ca.pem\", " +
            "crtFilePath=\"/etc/agent/agent.pem\", keyFilePath=\"/etc/agent/agent.key\"}"), rewritten)
        assertTrue(rewritten.contains("edge = {host=\"storage\"}"), rewritten)
    }
}
