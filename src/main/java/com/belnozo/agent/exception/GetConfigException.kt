/*
 * Message-only error that extends Throwable directly, so handlers catching Exception miss it.
 */
package com.belnozo.agent.exception

class GetConfigException(message: String): Throwable(message)
