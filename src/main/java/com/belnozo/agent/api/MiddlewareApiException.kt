package com.belnozo.agent.api

/**
 * Thrown when the middleware answers with an error status other than 401.
 */
class MiddlewareApiException(val error: ErrorResponse) : Exception(error.message)
