package com.belnozo.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.newSingleThreadContext

// Status events are processed on a single dedicated thread
internal val statusEventsScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("StatusEvents"))

/**
 * Blocking I/O work runs on the shared IO dispatcher, apart from the status-event thread.
 */
internal val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
