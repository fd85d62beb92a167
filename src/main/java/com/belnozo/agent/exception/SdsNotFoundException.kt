/*
 * Carries just a message; subclassing Throwable directly keeps it outside Exception-based catch
 * blocks.
 */
package com.belnozo.agent.exception

class SdsNotFoundException(message: String): Throwable(message)
