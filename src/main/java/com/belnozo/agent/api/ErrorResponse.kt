package com.belnozo.agent.api

/**
 * Error body answered by the middleware for a failed request.
 */
data class ErrorResponse(val message: String)
