/*
 * Connects an MQTT v5 asynchronous client to a broker, optionally over mutual TLS built from PEM
 * files, and blocks in the constructor until the connection is up. Subscriptions are kept in a map
 * of topic to callback, so that after every automatic reconnection the same callbacks are
 * registered again. Each incoming message is handed to its callback inside a tracing span, and
 * each outgoing message passes through OpenTelemetryUtils before publishing. Device command
 * subscriptions are layered on the plain subscribe and unsubscribe calls, with topic names
 * produced by Utils.
 */
package com.belnozo.agent.mqtt

import com.belnozo.agent.utils.OpenTelemetryUtils
import com.belnozo.agent.utils.Utils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.security.KeyPair
import java.security.KeyStore
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.apache.logging.log4j.kotlin.Logging
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.eclipse.paho.mqttv5.client.IMqttMessageListener
import org.eclipse.paho.mqttv5.client.MqttAsyncClient
import org.eclipse.paho.mqttv5.client.MqttCallback
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse
import org.eclipse.paho.mqttv5.client.IMqttToken
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttException
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.MqttSubscription
import org.eclipse.paho.mqttv5.common.packet.MqttProperties

class PahoHelper(
    clientId: String = UUID.randomUUID().toString(),
    mqttHost: String,
    mqttUsername: String? = null,
    mqttPassword: String? = null,
    caFilePath: String? = null,
    clientCrtFilePath: String? = null,
    clientKeyFilePath: String? = null,
    onConnectionSuccess: (() -> Unit)? = null
) : Logging, IMqttHelper {

    /**
     * Assigned once in init, after the connection options are built and before any other member
     * uses it.
     */
    private lateinit var client: MqttAsyncClient
    /**
     * Topic to callback for every subscription the client accepted; resubscribe replays it and
     * getDeviceIdCommandsSubscribed reads its keys.
     */
    private val subscribedTopics: MutableMap<String, (topic: String, payloadBytes: ByteArray) -> Unit> = mutableMapOf()

    init {
        // Held only in memory, so in-flight QoS 1 or 2 messages do not survive a process restart.
        val persistence = MemoryPersistence()
        val connOpts = MqttConnectionOptions()
        connOpts.isAutomaticReconnect = true
        // With clean start the broker drops earlier subscriptions on each new connection, which is
        // why connectComplete calls resubscribe.
        connOpts.isCleanStart = true
        // Both timeouts are in seconds.
        connOpts.connectionTimeout = 10
        connOpts.executorServiceTimeout = 30

        var finalMqtthost = mqttHost


        // Credentials are set only when both are present; a username without a password is
        // ignored.
        if (mqttUsername != null && mqttPassword != null) {
            connOpts.userName = mqttUsername
            connOpts.password = mqttPassword.toByteArray()
        }

        // TLS is used only when all three paths are given and all three files exist; otherwise the
        // connection goes ahead without a custom socket factory.
        if (caFilePath != null && clientCrtFilePath != null && clientKeyFilePath != null) {
            if (File(caFilePath).exists() && File(clientCrtFilePath).exists() && File(clientKeyFilePath).exists()) {
                logger.warn("Certificates found. TLS enabled")
                val keyPassword = "KEY_PASSWORD_PLACEHOLDER".toCharArray()
                val socketFactory = getSocketFactory(
                    caFilePath,
                    clientCrtFilePath,
                    clientKeyFilePath,
                    keyPassword
                )
                connOpts.socketFactory = socketFactory
                if(mqttHost.startsWith("tcp")){
                    finalMqtthost = mqttHost.replaceFirst("tcp", "ssl")
                    logger.warn("Configuration error. Mqtt host " + mqttHost + " uses TCP protocol while using certificates. Replacing host with " + finalMqtthost)
                }
            } else {
                logger.warn("Certificates not found. TLS disabled")
            }
        }

        client = MqttAsyncClient(finalMqtthost, clientId, persistence)

        logger.info("Connecting to broker: $mqttHost")
        // connect returns a token without waiting, so isConnected is checked again after a
        // 3-second pause; a thrown exception waits 30 seconds instead, and the constructor never
        // returns until a connection succeeds.
        while(!client.isConnected) {
            try {
                client.connect(connOpts)
                if (!client.isConnected) {
                    logger.error("Mqtt connection failed. Retrying in 3 seconds")
                    Thread.sleep(3000)
                }
            } catch (e: Exception) {
                logger.error("Mqtt connection exception. Retrying in 30 seconds", e)
                Thread.sleep(30000)
            }
        }
        logger.info("Connected to MQTT")

        // The callback is registered only after the first connection, so its connectComplete
        // handles reconnections, and the initial success is reported by the lines after this
        // block.
        client.setCallback(object : MqttCallback {
            override fun disconnected(p0: MqttDisconnectResponse?) {
                logger.error("Connection lost error", p0?.exception)
            }

            override fun mqttErrorOccurred(p0: MqttException?) {
                logger.error("Connection lost error", p0)
            }

            // Messages are delivered through the per-subscription listeners set up in subscribe,
            // not here.
            override fun messageArrived(string: String?, mm: MqttMessage?){}

            override fun deliveryComplete(p0: IMqttToken?) {}

            override fun connectComplete(automaticReconnection: Boolean, serverUri: String?) {
                logger.info("Mqtt client connected")
                logger.info("Is an automatic reconnection: $automaticReconnection")
                this@PahoHelper.resubscribe()
                onConnectionSuccess?.invoke()
            }

            override fun authPacketArrived(p0: Int, p1: MqttProperties?) {}

        })
        logger.info("Mqtt client connected")
        onConnectionSuccess?.invoke()
    }


    /**
     * subscribe writes the same key back with the same callback, which does not change the map's
     * structure, so calling it while iterating is allowed.
     */
    private fun resubscribe() {
        subscribedTopics.forEach { (topic, callback) ->
            try {
                subscribe(topic, callback)
            } catch (e: MqttException) {
                logger.error("Failed to resubscribe to previous topics", e)
            }
        }
    }
    override fun disconnect() {
        logger.info("Disconnecting MQTT")
        client.disconnect()
    }

    /**
     * The default QoS of 1 comes from the interface; the string is encoded with the platform
     * default charset.
     */
    override fun sendMessage(topic: String, message: String, qos: Int) {
        logger.info("Sending message $message on topic $topic")
        val mqttMessage = MqttMessage()
        mqttMessage.qos = qos
        mqttMessage.payload = message.toByteArray()
        OpenTelemetryUtils.injectContext(mqttMessage)
        client.publish(topic, mqttMessage)
    }

    override fun subscribe(topic: String, callback: (topic: String, payloadBytes: ByteArray) -> Unit) {
        logger.info("Subscribing to topic $topic")

        try {
            // The listener wraps each delivery in a span built from the message and its actual
            // topic, which may differ from the subscribed filter when it contains wildcards.
            client.subscribe(arrayOf(MqttSubscription(topic)), null, null, arrayOf(IMqttMessageListener { subTopic, message ->
                OpenTelemetryUtils.startMqttMessageSpan(message, subTopic) {
                    val payload = message.payload
                    callback(subTopic, payload)
                }
            }), MqttProperties())

            // Recorded only if the subscribe call did not throw; a failure is logged and not
            // rethrown, so the topic is not replayed on reconnect.
            subscribedTopics[topic] = callback
        } catch (e: MqttException) {
            logger.error("Mqtt subscription failed", e)
        }
    }

    override fun subscribeToDeviceCommands(id: String, callback: (topic: String, payloadBytes: ByteArray) -> Unit) {
        val deviceCommandTopic = Utils.getCommandTopicFromDeviceId(id)
        logger.info("Subscribing to device commands topic $deviceCommandTopic")
        subscribe(deviceCommandTopic, callback)
    }

    override fun unsubscribeToDeviceCommands(id: String) {
        val deviceCommandTopic = Utils.getCommandTopicFromDeviceId(id)
        logger.info("Unsubscribing to device commands topic $deviceCommandTopic")
        unsubscribe(deviceCommandTopic)
    }

    override fun getDeviceIdCommandsSubscribed(): Set<String> {
        // Any stored topic whose text contains "command" counts, and the set removes duplicate
        // device ids.
        return subscribedTopics.keys.filter { it.contains("command") }.map {
            Utils.getDeviceFromTopic(it)
        }.toSet()
    }

    override fun unsubscribe(topic: String) {
        logger.info("Unsubscribing from topic $topic")
        // If unsubscribe throws, the next line is skipped and the topic stays in the map, so it is
        // subscribed again on reconnect.
        client.unsubscribe(topic)
        subscribedTopics.remove(topic)
    }

    /**
     * Builds a TLSv1.2 context that trusts the CA certificate and presents the client key with its
     * certificate chain; a null password becomes an empty one.
     */
    private fun getSocketFactory(
        caCrtFile: String,
        crtFile: String,
        keyFile: String,
        password: CharArray?
    ): SSLSocketFactory {
        // Adding the provider again returns -1 and changes nothing; it must be installed because
        // the key converter asks for "BC".
        Security.addProvider(BouncyCastleProvider())

        // load CA certificate
        val fis = FileInputStream(caCrtFile)
        var bis = BufferedInputStream(fis)
        val cf = CertificateFactory.getInstance("X.509")
        var caCert: X509Certificate? = null
        // Each pass replaces caCert, so when the CA file holds several certificates only the last
        // one is trusted.
        while (bis.available() > 0) {
            caCert = cf.generateCertificate(bis) as X509Certificate
        }

        // load client certificate
        bis = BufferedInputStream(FileInputStream(crtFile))
        // The first certificate in the client file is the leaf paired with the key; any that follow
        // are its chain and are sent with it.
        val chain = cf.generateCertificates(bis).toTypedArray()
        val cert = chain.first()

        // load client private key
        val pemParser = PEMParser(FileReader(keyFile)) // may be encrypted private keys, unencrypted keys, keypairs or X.509 certificates
        // Only the first PEM object in the key file is read.
        val `object` = pemParser.readObject();

        // The same characters decrypt an encrypted key, protect the key entry, and unlock the key
        // manager; the last two must match for kmf.init to recover the key.
        val passToCharArray = password ?: CharArray(0)

        // What type of object is in the key file
        val converter = JcaPEMKeyConverter().setProvider("BC")
        // An encrypted PKCS#8 key is decrypted, a plain PKCS#8 key is converted directly, and
        // anything else is cast to a traditional PEM key pair, so any other object type throws
        // ClassCastException.
        val key = if (`object` is PKCS8EncryptedPrivateKeyInfo) {

            // Handle an encrypted private key
            logger.info("Encrypted key - we will use provided password")
            val decryptorProvider = JceOpenSSLPKCS8DecryptorProviderBuilder().build(passToCharArray)
            val decryptPrivateKeyInfo = `object`.decryptPrivateKeyInfo(decryptorProvider)
            // The public half is left null because only the private key goes into the key store.
            KeyPair(null, converter.getPrivateKey(decryptPrivateKeyInfo))
        } else if (`object` is PrivateKeyInfo) {

            // Handle an unencrypted private key
            KeyPair(null, converter.getPrivateKey(`object`))
        } else {
            println("Unencrypted key - no password needed")
            converter.getKeyPair(`object` as PEMKeyPair)
        }
        pemParser.close()
        // build SSL context
        val caKs = KeyStore.getInstance(KeyStore.getDefaultType())
        caKs.load(null, null)
        // The trust store holds just this single certificate under its alias.
        caKs.setCertificateEntry("ca-certificate", caCert)

        val tmf = TrustManagerFactory.getInstance("X509")
        tmf.init(caKs)

        val ks = KeyStore.getInstance(KeyStore.getDefaultType())
        ks.load(null, null)

        ks.setCertificateEntry("certificate", cert)

        // The key entry carries the full chain read from the client certificate file, so the leaf
        // and any intermediates are presented during the handshake.
        ks.setKeyEntry(
            "private-key",
            key.private,
            passToCharArray,
            chain
        )

        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, passToCharArray)

        val context = SSLContext.getInstance("TLSv1.2")
        context.init(kmf.keyManagers, tmf.trustManagers, null)
        return context.socketFactory
    }
}
