/*
 * Writes a version 2 config.toml and checks that ConfigHelper.config maps each section to its data
 * class, with ${random.uuid} replaced by a real UUID and no migration run.
 */
package com.belnozo.agent.config

import java.io.File
import java.util.UUID
import org.apache.logging.log4j.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** Runs in its own JVM (surefire reuseForks=false): ConfigHelper reads ./config.toml once. */
class ConfigHelperTest {
    @Test
    fun `a version 2 config toml loads with its values`() {
        // Deleting the backup first means its absence at the end shows that no legacy migration
        // took place.
        File("config.toml.v1.backup").delete()
        File("config.toml").writeText(
            """
            version = 2
            agent = {sendTelemetryMs=5000, downloadPath="dl/", logLevel="DEBUG"}
            mqtt = {clientId="${'$'}{random.uuid}", port=1884, protocol="ssl", username="u", password="p"}
            files = {protocol="https", port=8091, downloadTimeoutMs=1000}
            service = {tlsEnabled=true, host="mw", port=9001}
            edge = {host="edge1"}
            """.trimIndent()
        )
        val config = ConfigHelper.config
        assertEquals(Agent(5000, "dl/", Level.DEBUG), config.agent)
        // fromString throws, failing the test, if the placeholder was not replaced by a UUID.
        UUID.fromString(config.mqtt.clientId)
        assertEquals(Mqtt(config.mqtt.clientId, 1884, "ssl", "u", "p"), config.mqtt)
        assertEquals(FileConf("https", 8091, 1000), config.files)
        // tlsEnabled=true must give the service protocol https.
        assertEquals("https", config.service.protocol)
        assertEquals(Service(true, "mw", 9001), config.service)
        assertEquals(Edge("edge1"), config.edge)
        assertFalse(File("config.toml.v1.backup").exists())
        // Loading the config must also leave certsDefaultFolder in place as a directory.
        assertEquals(true, File(certsDefaultFolder).isDirectory)
    }
}
