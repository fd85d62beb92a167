package com.belnozo.agent

internal suspend fun GatewayCommManager.subscribeToEdgeStatusBody() {
    // Only 2 retries here, and failures propagate to the caller.
    sendAllTelemetriesWithRetry(2)
}
