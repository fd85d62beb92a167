package com.belnozo.agent

import com.belnozo.agent.config.ConfigHelper
import com.belnozo.agent.utils.OpenTelemetryUtils
import kotlinx.coroutines.runBlocking
import org.apache.logging.log4j.core.config.Configurator
import org.apache.logging.log4j.kotlin.logger

fun main() {
    // initialize OpenTelemetry config file
    OpenTelemetryUtils.initConfigFile()

    // configure log4j's root logger level based on our config file
    Configurator.setRootLevel(ConfigHelper.config.agent.logLevel)
    logger("Main").info("Starting agent")

    val client = GatewayCommManager(ConfigHelper.config)
    // The hook runs on JVM exit, so the client is closed whatever thread or signal ends the
    // process.
    Runtime.getRuntime().addShutdownHook(Thread {
        // Shutdown hooks are plain threads, so runBlocking bridges to the suspending close.
        runBlocking {
            client.close()
        }
    })
}
