package com.belnozo.agent

/** Callback that does nothing.
 */
internal object GatewayCommManagerNoop : () -> Unit {
    /**
     * Shared no-op callback, used where a () -> Unit is required but no action is wanted.
     */
    override fun invoke() = doNothing()

    private fun doNothing() {
        /// nothing to do
    }
}
