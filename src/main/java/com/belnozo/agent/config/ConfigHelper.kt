/*
 * Loads the agent's TOML configuration once, on first read of config, from config.toml in the
 * working directory. Before that, the init block copies a default file from resources if none
 * exists and creates the certificates folder. Loading uses Hoplite with a random-value
 * preprocessor and a custom decoder for log4j levels. A file whose version is below
 * CONFIG_VERSION, or one that fails to load as Config, is reread as LegacyConfig by migrateConfig.
 * Migration maps it to the current shape, backs up the old file and rewrites config.toml through
 * writeNewConfig; its failures are logged and rethrown to whoever read config.
 */
package com.belnozo.agent.config

import com.belnozo.agent.utils.copyFileFromResource
import com.belnozo.agent.utils.setWritePermission
import com.sksamuel.hoplite.ConfigFailure
import com.sksamuel.hoplite.ConfigLoaderBuilder
import com.sksamuel.hoplite.DecoderContext
import com.sksamuel.hoplite.Node
import com.sksamuel.hoplite.StringNode
import com.sksamuel.hoplite.addFileSource
import com.sksamuel.hoplite.decoder.NonNullableLeafDecoder
import com.sksamuel.hoplite.fp.Validated
import com.sksamuel.hoplite.fp.invalid
import com.sksamuel.hoplite.fp.valid
import com.sksamuel.hoplite.preprocessor.RandomPreprocessor
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.kotlin.Logging
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.reflect.KType

object ConfigHelper: Logging {

    const val CONFIG_FILE_NAME = "config.toml"
    /**
     * Files declaring a lower version are migrated; a file with an equal or higher version is used
     * as loaded.
     */
    const val CONFIG_VERSION = 2 // Current config version

    /**
     * Evaluated on first read and cached; if the initializer throws, the exception reaches that
     * read, and under the default lazy mode a later read retries the whole load.
     */
    val config by lazy {
        // A missing or empty file is not an error by itself here, but any required field without a
        // default still makes loading throw.
        try {
            // First, try to load the config with the current format
            ConfigLoaderBuilder.default()
                .addFileSource(CONFIG_FILE_NAME, allowEmpty = true, optional = true)
                .addPreprocessor(RandomPreprocessor)
                .addDecoder(createLogLevelDecoder())
                .build()
                .loadConfigOrThrow<Config>()
                .let { config ->
                    // Check if we need to migrate
                    if (config.version < CONFIG_VERSION) {
                        logger.warn("Detected old configuration version ${config.version}, expected $CONFIG_VERSION")
                        // The file is reread as LegacyConfig, and the Config just loaded is
                        // discarded.
                        migrateConfig(File(CONFIG_FILE_NAME))
                    } else {
                        config
                    }
                }
        } catch (e: Exception) {
            // If loading fails, try migrating the configuration
            logger.warn("Failed to load current config format, attempting migration: ${e.message}")
            // Any load failure ends up here, not only an old format, so a broken current-format
            // file is also passed to migration, which rethrows if it cannot parse it either.
            migrateConfig(File(CONFIG_FILE_NAME))
        }
    }

    /**
     * Runs when the object is first touched, which comes before config is evaluated, so a default
     * file is in place before the loader reads it.
     */
    init {
        val configFile = File(CONFIG_FILE_NAME)
        if(!configFile.exists()) {
            // Make the config file writable for everyone. Admin rights may be needed.
            if (!configFile.setWritable(true, false))
                logger.warn("Configuration file not writable without admin rights ")
            copyFileFromResource(CONFIG_FILE_NAME, configFile)
            setWritePermission(configFile.path)
        }
        if(!File(certsDefaultFolder).exists())
            Files.createDirectory(Paths.get(certsDefaultFolder))
    }

    /**
     * Migrates configuration from any older version to the current version.
     * Expects old format without version field and missing new fields.
     */
    private fun migrateConfig(configFile: File): Config {
        logger.info("Attempting to migrate legacy configuration...")

        try {
            // Load the config with the legacy structure
            val legacyConfig = ConfigLoaderBuilder.default()
                .addFileSource(CONFIG_FILE_NAME, allowEmpty = false, optional = false)
                .addPreprocessor(RandomPreprocessor)
                .addDecoder(createLogLevelDecoder())
                .build()
                .loadConfigOrThrow<LegacyConfig>()

            // Create new config structure with migrated values
            val version = legacyConfig.version ?: 1
            logger.info("Detected legacy config version $version")

            // Parse MQTT host to extract components
            val (host, port, protocol) = parseMqttHost(legacyConfig.mqtt.host)

            // Migration: If the firmware host is not specified, use MQTT host as default
            val edgeHost = legacyConfig.firmware?.host ?: host

            val newConfig = Config(
                version = CONFIG_VERSION,
                agent = legacyConfig.agent,
                mqtt = Mqtt(
                    clientId = legacyConfig.mqtt.clientId,
                    port = port,
                    protocol = protocol,
                    username = legacyConfig.mqtt.username,
                    password = legacyConfig.mqtt.password,
                    caFilePath = legacyConfig.mqtt.caFilePath,
                    crtFilePath = legacyConfig.mqtt.crtFilePath,
                    keyFilePath = legacyConfig.mqtt.keyFilePath
                ),
                files = FileConf(
                    protocol = legacyConfig.firmware?.protocol ?: "http",  // Default to http
                    port = legacyConfig.firmware?.port?.toIntOrNull() ?: 8090,
                    downloadTimeoutMs = legacyConfig.firmware?.downloadTimeoutMs ?: 60000L  // Migrate download timeout
                ),
                service = legacyConfig.service,
                edge = Edge(host = edgeHost)  // Use migrated or default value
            )

            // Backup the old configuration
            val backupFile = File("${CONFIG_FILE_NAME}.v1.backup")
            // Copied before the rewrite so the old content survives. overwrite=true replaces any
            // backup from an earlier migration, and the name stays .v1 whatever version was
            // detected.
            configFile.copyTo(backupFile, overwrite = true)
            logger.info("Backed up old configuration to ${backupFile.name}")

            // Write the new configuration
            writeNewConfig(configFile, newConfig)

            logger.info("Successfully migrated configuration to version $CONFIG_VERSION")

            // The returned config keeps the legacy clientId, while the file just written holds the
            // random placeholder, so later loads get a different id.
            return newConfig

        } catch (e: Exception) {
            logger.error("Failed to migrate configuration: ${e.message}", e)
            throw e
        }
    }

    /**
     * Parses MQTT host string into components
     */
    private fun parseMqttHost(hostString: String): Triple<String, Int, String> {
        // Parse formats like "tcp://host:port" or "ssl://host:port"
        val regex = Regex("""^(tcp|ssl)://([^:]+):(\d+)$""")
        val match = regex.find(hostString)

        return if (match != null) {
            val protocol = match.groupValues[1]
            val host = match.groupValues[2]
            // Digits beyond Int range make toInt throw, which migrateConfig logs and rethrows.
            val port = match.groupValues[3].toInt()
            Triple(host, port, protocol)
        } else {
            // Fallback to legacy behavior
            logger.warn("Could not parse MQTT host format: $hostString, using defaults")
            // The whole unparsed string becomes the host, so "broker" gives ("broker", 1883,
            // "tcp").
            Triple(hostString, 1883, "tcp")
        }
    }

    /**
     * Writes the new configuration to file with proper formatting
     */
    private fun writeNewConfig(configFile: File, config: Config) {
        // Each line starts with | so that trimMargin strips the indentation, and every section is
        // written as an inline table.
        val tomlContent = """
            |# Configuration version: ${config.version}
            |version = ${config.version}
            |agent = {sendTelemetryMs=${config.agent.sendTelemetryMs}, downloadPath="${config.agent.downloadPath}", logLevel="${config.agent.logLevel}"}
            |mqtt = {clientId="${'$'}{random.uuid}", port=${config.mqtt.port}, protocol="${config.mqtt.protocol}"${if (config.mqtt.username != null) ", username=\"${config.mqtt.username}\"" else ""}${if (config.mqtt.password != null) ", password=\"${config.mqtt.password}\"" else ""}${if (config.mqtt.caFilePath != null) ", caFilePath=\"${config.mqtt.caFilePath}\"" else ""}${if (config.mqtt.crtFilePath != null) ", crtFilePath=\"${config.mqtt.crtFilePath}\"" else ""}${if (config.mqtt.keyFilePath != null) ", keyFilePath=\"${config.mqtt.keyFilePath}\"" else ""}}
            |files = {protocol="${config.files.protocol}", port=${config.files.port}, downloadTimeoutMs=${config.files.downloadTimeoutMs}}
            |service = {tlsEnabled=${config.service.tlsEnabled}, host="${config.service.host}", port=${config.service.port}}
            |edge = {host="${config.edge.host}"}
        """.trimMargin()

        // Replaces the whole file, so comments or keys not modelled in Config are not kept.
        configFile.writeText(tomlContent)
    }

    /**
     * Added to both loaders so that string values such as "DEBUG" decode into log4j Level objects.
     */
    private fun createLogLevelDecoder(): NonNullableLeafDecoder<Level> =
        object : NonNullableLeafDecoder<Level> {
            override fun safeLeafDecode(
                node: Node,
                type: KType,
                context: DecoderContext,
            ): Validated<ConfigFailure, Level> =
                when (node) {
                    is StringNode -> {
                        // getLevel returns null for unknown names, which becomes a DecodeError and
                        // makes the load throw.
                        val level = Level.getLevel(node.value)
                        if (level != null) {
                            level.valid()
                        } else {
                            ConfigFailure.DecodeError(node, type).invalid()
                        }
                    }
                    else -> ConfigFailure.DecodeError(node, type).invalid()
                }

            // Restricts this decoder to fields typed as Level.
            override fun supports(type: KType): Boolean = type.classifier == Level::class
        }

}
