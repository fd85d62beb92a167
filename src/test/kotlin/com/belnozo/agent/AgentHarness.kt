/*
 * Starts an MQTT broker as a child process and runs MiddlewareStandIn and StorageStandIn
 * in-process, writes a config.toml that points the agent at them, and subscribes a test client
 * that records every message. The constructor does all of this, so config.toml already exists when
 * startAgent reads ConfigHelper.config. Tests then call mark to note a position in messages,
 * publish to send JSON, and on or waitFor to read bodies that arrived after that position. close
 * shuts down the client, then the two servers, then the broker.
 */
package com.belnozo.agent

import com.belnozo.agent.config.ConfigHelper
import com.belnozo.agent.utils.objectMapper
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.UUID
import org.eclipse.paho.mqttv5.client.IMqttMessageListener
import org.eclipse.paho.mqttv5.client.MqttClient
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.MqttSubscription
import org.junit.jupiter.api.Assertions.fail
import stubs.MiddlewareStandIn
import stubs.StorageStandIn

/**
 * mosquitto as a child process, the stand-ins in-process, all on free loopback ports, a config.toml
 * in the working folder (under target/) and an MQTT client that collects all that is published.
 * One per JVM: ConfigHelper reads ./config.toml once.
 */
class AgentHarness(sendTelemetryMs: Long = 60000) : AutoCloseable {
    /**
     * mqttPort and filesPort are public because tests publish to the broker and open their own
     * storage client; servicePort is only written into config.toml.
     */
    val mqttPort = freePort()
    private val servicePort = freePort()
    val filesPort = freePort()
    /**
     * Emptied and recreated on every construction; StorageStandIn serves files from here, and
     * tests drop packages into it.
     */
    val filesFolder = File("files").absoluteFile.apply { deleteRecursively(); mkdirs() }
    private val broker: Process
    val middleware: MiddlewareStandIn
    private val storage: StorageStandIn
    val client: MqttClient
    /**
     * Pairs of topic and payload text, in arrival order; the Paho callback thread adds to it while
     * test threads read it, so readers lock it as on() does.
     */
    val messages: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())
    /**
     * Set only by startAgent; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var agent: GatewayCommManager

    init {
        // download is the agent's downloadPath in config.toml, so a file found there was
        // downloaded in this run.
        File("download").deleteRecursively()
        val conf = File("mosquitto.conf")
        // sys_interval 1 makes the broker republish its $SYS counters every second, which keeps
        // clients/connected current for the waits on it.
        conf.writeText("listener $mqttPort 127.0.0.1\nallow_anonymous true\nsys_interval 1\n")
        broker = startBroker(conf, File("mosquitto.log"))
        // The hook stops the broker even when the JVM exits without close.
        Runtime.getRuntime().addShutdownHook(Thread { broker.destroy() })
        middleware = MiddlewareStandIn(servicePort, File(System.getProperty("basedir", "../.."), "stubs/devices.json"))
        storage = StorageStandIn(filesPort, filesFolder)
        File("config.toml").writeText(
            """
            version = 2
            agent = {sendTelemetryMs=$sendTelemetryMs, downloadPath="download/", logLevel="INFO"}
            mqtt = {clientId="${'$'}{random.uuid}", port=$mqttPort, protocol="tcp"}
            files = {protocol="http", port=$filesPort, downloadTimeoutMs=60000}
            service = {tlsEnabled=false, host="127.0.0.1", port=$servicePort}
            edge = {host="127.0.0.1"}
            """.trimIndent()
        )
        // The broker starts asynchronously, so this polls until a TCP connect succeeds before the
        // client connects.
        waitUntil("mosquitto listens") { runCatching { Socket("127.0.0.1", mqttPort).close() }.isSuccess }
        client = MqttClient("tcp://127.0.0.1:$mqttPort", "test-${UUID.randomUUID()}", MemoryPersistence())
        client.connect()
        val collect = IMqttMessageListener { t, m -> messages.add(t to String(m.payload)) }
        // # does not match topics starting with $, so the $SYS client count needs a subscription
        // of its own; both share one listener.
        client.subscribe(arrayOf(MqttSubscription("#"), MqttSubscription("\$SYS/broker/clients/connected")), arrayOf(collect, collect))
    }

    /** Builds the agent as Main does. */
    fun startAgent(): GatewayCommManager = GatewayCommManager(ConfigHelper.config).also { agent = it }

    /**
     * The agent's host device id; the !! throws if hostInfo gives no hostname.
     */
    val host: String get() = middleware.hostInfo().hostname!!

    /**
     * Passing this count as from to on or waitFor skips everything received before it.
     */
    fun mark() = messages.size

    fun publish(topic: String, body: Any) =
        client.publish(topic, MqttMessage(objectMapper.writeValueAsBytes(body)).apply { qos = 1 })

    /** Bodies published on [topic] since [from], as JSON. */
    fun on(topic: String, from: Int = 0): List<JsonNode> = synchronized(messages) {
        messages.drop(from).filter { it.first == topic }.map { objectMapper.readTree(it.second) }
    }

    /**
     * Each poll searches again from from, and found carries the match out of the lambda, so no
     * second search is needed.
     */
    fun waitFor(topic: String, from: Int = 0, timeoutMs: Long = 20000, test: (JsonNode) -> Boolean = { true }): JsonNode {
        var found: JsonNode? = null
        waitUntil("a message on $topic", timeoutMs) { found = on(topic, from).firstOrNull(test); found != null }
        return found!!
    }

    /**
     * done is checked before the deadline, so a condition already true returns at once; with the
     * default 20000 ms and 50 ms sleeps that is about 400 polls before fail throws with every
     * collected message.
     */
    fun waitUntil(what: String, timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for $what; received: $messages")
            Thread.sleep(50)
        }
    }

    /**
     * runCatching keeps a failed disconnect from skipping the rest; waitFor blocks until the
     * broker process has exited.
     */
    override fun close() {
        runCatching { client.disconnect() }
        client.close()
        middleware.stop()
        storage.stop()
        broker.destroy()
        broker.waitFor()
    }

    /**
     * Uses /usr/sbin/mosquitto when that file exists, otherwise the name is resolved on PATH;
     * stdout and stderr both go to log.
     */
    fun startBroker(conf: File, log: File): Process {
        val binary = if (File("/usr/sbin/mosquitto").exists()) "/usr/sbin/mosquitto" else "mosquitto"
        return ProcessBuilder(binary, "-c", conf.path).redirectErrorStream(true).redirectOutput(log).start()
    }

    /**
     * Port 0 makes the OS choose a free port, and the socket is closed before the number is
     * returned.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }
}
