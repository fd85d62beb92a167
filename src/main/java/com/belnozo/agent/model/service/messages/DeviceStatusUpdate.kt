/*
 * Carries a status report: an HTTP-style code, text fields, and progress in percent.
 */
package com.belnozo.agent.model.service.messages

import com.belnozo.agent.model.common.BaseMessagePayload
import java.net.HttpURLConnection

data class DeviceStatusUpdate(
    val code: Int,
    val status: String,
    val description: String,
    /**
     * progress information in percents
     */
    val progressPercentage: Int,
    /**
     * additional message information
     */
    val message: String
) : BaseMessagePayload() {
    /**
     * The codes reuse HTTP values: OK is 200, IN_PROGRESS is 202 and ERROR is 500.
     */
    object StatusCode {
        const val OK = HttpURLConnection.HTTP_OK
        const val IN_PROGRESS = HttpURLConnection.HTTP_ACCEPTED
        const val ERROR = HttpURLConnection.HTTP_INTERNAL_ERROR
    }
}
