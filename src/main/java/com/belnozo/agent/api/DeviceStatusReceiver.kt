package com.belnozo.agent.api

import com.belnozo.agent.model.service.messages.StatusEvent
import com.fasterxml.jackson.databind.JsonNode
import kotlinx.coroutines.runBlocking
import org.apache.logging.log4j.kotlin.Logging
import kotlin.concurrent.thread

/**
 * Receives device status events from middleware's API. Constructor takes [MiddlewareApiClient] API instance and implements
 * a reconnecting logic for it.<br>
 * <br>
 * The receiving operates in its own thread loop on the calling instance of this instance here. Call the
 * [start] method and a new thread will be launched from within. Device Status events will be provided via
 * a callback provided to [start].
 */
class DeviceStatusReceiver(private val apiClient: MiddlewareApiClient) : Logging {

    /**
     * Starts a new thread which will be receiving device status events from middleware via the provided API instance.
     * Consecutive calls of this method will result in adding multiple threads each of which will be receiving the events.
     */
    fun start(statusEventCallback: (StatusEvent<JsonNode>) -> Unit) {
        thread(start = true, isDaemon = true, name = "DeviceStatusReceiverThread") {
            // Loops forever: the thread ends only when the JVM exits, which daemon status allows
            // without joining.
            while (true) {
                logger.info("Device Status sub connection...")
                try {
                    // runBlocking keeps this thread busy for as long as the subscription call
                    // lasts; its return or failure starts a reconnect.
                    runBlocking {
                        apiClient.subscribeToDeviceStatusEvents(statusEventCallback)
                    }
                } catch (e: Exception) {
                    logger.error("Device status sub exception: ${e.message}")
                }
                // A fixed 5000 ms pause between attempts, taken after a normal return as well as a
                // failure.
                Thread.sleep(5000)
            }
        }
    }
}
