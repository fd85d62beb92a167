package com.belnozo.agent

internal suspend fun GatewayCommManager.scheduleSendTelemetryTaskBody() {
    try {
        // Scheduled sends allow 10 retries; a failure is logged so the scheduled task keeps
        // running.
        sendAllTelemetriesWithRetry(10)
    } catch (ex: Exception) {
        logger.error("Telemetry send task failed", ex)
    }
}
