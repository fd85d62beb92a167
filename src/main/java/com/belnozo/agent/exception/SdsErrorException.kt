/*
 * Message-only error built on Throwable, not Exception, so catch (e: Exception) skips it.
 */
package com.belnozo.agent.exception

class SdsErrorException(message: String): Throwable(message)
