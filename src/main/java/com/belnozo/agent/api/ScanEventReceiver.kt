package com.belnozo.agent.api

import com.belnozo.agent.model.agent.messages.ScanEvent
import kotlinx.coroutines.runBlocking
import org.apache.logging.log4j.kotlin.Logging
import kotlin.concurrent.thread

/**
 * Receives barcode scan events from middleware's API. Constructor takes [MiddlewareApiClient] API instance and implements
 * a reconnecting logic for it.<br>
 * <br>
 * The receiving operates in its own thread loop on the calling instance of this instance here. Call the
 * [start] method and a new thread will be launched from within. Barcode events will be provided via
 * a callback provided to [start].
 */
class ScanEventReceiver(private val apiClient: MiddlewareApiClient) : Logging {

    /**
     * Starts a new thread which will be receiving Barcode events from middleware via the provided API instance.
     * Consecutive calls of this method will result in adding multiple threads each of which will be receiving the events.
     */
    fun start(scanEventCallback: (ScanEvent) -> Unit) {
        // Daemon, so a still-open subscription never keeps the JVM alive after shutdown.
        thread(start = true, isDaemon = true, name = "ScanEventReceiverThread") {
            while (true) {
                logger.info("Barcode sub connection...")
                try {
                    runBlocking {
                        // Returns or throws when the subscription ends; either way the loop
                        // reconnects.
                        apiClient.subscribeToScanEvents(scanEventCallback)
                    }
                } catch (e: Exception) {
                    // Any Exception is logged and swallowed so the loop survives.
                    logger.error("Scan event sub exception: ${e.message}")
                }
                // Waits 5000 ms before every reconnect, after a clean end too.
                Thread.sleep(5000)
            }
        }
    }
}
