/*
 * Lists the possible command outcomes: success, device not found, invalid request, internal error,
 * and package downloading or downloaded.
 */
package com.belnozo.agent.model.common

enum class CommandStatusCode {
    SUCCESS,
    SDS_DEVICE_NOT_FOUND,
    SDS_INVALID_REQUEST,
    SDS_INTERNAL_ERROR,
    SDS_PACKAGE_DOWNLOADING,
    SDS_PACKAGE_DOWNLOADED
}
