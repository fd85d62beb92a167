/*
 * Starts one agent with telemetry every 2 seconds and follows it through its life in @Order: test
 * 1 starts it and checks the first connection and diagnostics, test 2 relies on a later pass, and
 * test 3 closes it. The last test does not use that agent: it issues a root, an intermediate, a
 * client and a server certificate with issue, writes them as PEM files with pem, starts a second
 * broker that requires client certificates, and connects PahoHelper to it.
 */
package com.belnozo.agent

import com.belnozo.agent.mqtt.PahoHelper
import java.io.File
import java.math.BigInteger
import java.net.Socket
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/** Start, the periodic diagnostics pass and shutdown, in that order, on one agent; then the TLS connection at start. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AgentLifecycleTest {
    /**
     * A 2000 ms period makes a second diagnostics pass arrive well within test 2's 20 s wait.
     */
    private val harness = AgentHarness(sendTelemetryMs = 2000)
    private val host = harness.host

    @AfterAll
    fun stop() = harness.close()

    @Test
    @Order(1)
    fun `start sends the host connected event and the first diagnostics`() {
        // The agent is started inside the test, not in @BeforeAll, because starting it is the step
        // under test.
        harness.startAgent()
        val connected = harness.waitFor("device/$host/connection")
        assertTrue(connected["connected"].asBoolean())
        assertEquals("HOST", connected["deviceType"].asText())

        val hostDiagnostic = harness.waitFor("device/$host/diagnostic")
        assertTrue(hostDiagnostic["telemetry"].has("cpuLoad"))
        assertEquals(host, hostDiagnostic["property"]["hostname"].asText())

        // SCN-001-BASE is nested under SCN-001, so its parent path is the host followed by
        // /SCN-001.
        for ((id, parentPath) in listOf("SCN-001" to host, "SCN-001-BASE" to "$host/SCN-001", "SCN-002" to host)) {
            val diagnostic = harness.waitFor("device/$id/diagnostic")
            assertEquals(parentPath, diagnostic["parentPath"].asText(), id)
            assertTrue(diagnostic["telemetry"].has("health") && diagnostic.has("property"), id)
        }
    }

    @Test
    @Order(2)
    fun `a later pass leaves out unchanged properties and still sends telemetry`() {
        // from is taken after test 1, so the messages matched here belong to a later pass.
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
        // runBlocking returns only once close has finished.
        runBlocking { harness.agent.close() }
        for (id in listOf("SCN-001", "SCN-001-BASE", "SCN-002", host)) {
            assertFalse(harness.waitFor("device/$id/connection", from)["connected"].asBoolean(), id)
        }
        // Only the test client should stay connected; the $SYS count, refreshed every second,
        // falling to 1 shows the agent has disconnected.
        harness.waitFor("\$SYS/broker/clients/connected", from) { it.asInt() == 1 }
    }

    @Test
    @Order(4)
    fun `with a client certificate followed by its intermediate the MQTT connection uses TLS`() {
        // pki is cleared so no files from an earlier run are used.
        val pki = File("pki").apply { deleteRecursively(); mkdirs() }
        val root = issue("Test Root", null, ca = true)
        val intermediate = issue("Test Intermediate", root, ca = true)
        val client = issue("agent", intermediate, ca = false)
        // The server is signed by the root directly, while the client chains through the
        // intermediate, so the broker can verify the client only if the intermediate is sent.
        val server = issue("127.0.0.1", root, ca = false)
        pem(File(pki, "ca.crt"), root.cert)
        // client.crt holds the client certificate followed by the intermediate, the chain leading
        // to ca.crt.
        pem(File(pki, "client.crt"), client.cert, intermediate.cert)
        // A null encryptor makes JcaPKCS8Generator write an unencrypted PKCS#8 key.
        pem(File(pki, "client.key"), JcaPKCS8Generator(client.key.private, null))
        pem(File(pki, "server.crt"), server.cert)
        pem(File(pki, "server.key"), JcaPKCS8Generator(server.key.private, null))
        val port = harness.freePort()
        val conf = File(pki, "mosquitto.conf")
        // require_certificate makes the broker refuse clients without a certificate that chains to
        // cafile.
        conf.writeText("listener $port 127.0.0.1\nallow_anonymous true\nrequire_certificate true\n" +
            "cafile ${pki.absolutePath}/ca.crt\ncertfile ${pki.absolutePath}/server.crt\nkeyfile ${pki.absolutePath}/server.key\n")
        val broker = harness.startBroker(conf, File(pki, "mosquitto.log"))
        try {
            harness.waitUntil("the TLS listener") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            // The connection made while building PahoHelper and the disconnect must both finish
            // within 20 s; a hung handshake fails the test instead of blocking the run.
            assertTimeoutPreemptively(Duration.ofSeconds(20)) {
                PahoHelper(mqttHost = "tcp://127.0.0.1:$port", caFilePath = "pki/ca.crt",
                    clientCrtFilePath = "pki/client.crt", clientKeyFilePath = "pki/client.key").disconnect()
            }
        } finally {
            // The TLS broker is stopped even when an assertion fails.
            broker.destroy()
        }
    }

    private class Issued(val name: String, val key: KeyPair, val cert: X509Certificate)

    /** A certificate with a new EC key, signed by [issuer] or by itself; one named by an IP address carries it as its subject alternative name. */
    private fun issue(name: String, issuer: Issued?, ca: Boolean): Issued {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val now = System.currentTimeMillis()
        /**
         * The issuer name is the issuer's CN, or the subject's own for a self-signed root; the
         * serial comes from System.nanoTime, and validity runs from one minute ago to one hour
         * ahead.
         */
        val builder = JcaX509v3CertificateBuilder(X500Name("CN=${issuer?.name ?: name}"), BigInteger.valueOf(System.nanoTime()),
            Date(now - 60000), Date(now + 3600000), X500Name("CN=$name"), key.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        /**
         * Hostname checks match an IP address against iPAddress entries of the subject alternative
         * name, not against the CN, so the broker's certificate needs this.
         */
        if (name == "127.0.0.1") builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, name)))
        /**
         * With no issuer the certificate is signed with its own private key.
         */
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build((issuer?.key ?: key).private)
        return Issued(name, key, JcaX509CertificateConverter().getCertificate(builder.build(signer)))
    }

    /**
     * Writes every object into one PEM file, in the given order; use closes the writer, which
     * flushes the output.
     */
    private fun pem(file: File, vararg objects: Any) = JcaPEMWriter(file.writer()).use { pem -> objects.forEach(pem::writeObject) }
}
