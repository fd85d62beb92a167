package com.belnozo.agent.api

/**
 * Thrown when the middleware answers 401.
 */
class UnauthorizedException(val error: ErrorResponse) : Exception(error.message)
