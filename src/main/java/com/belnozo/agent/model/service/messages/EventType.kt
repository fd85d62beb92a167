/*
 * Names the kinds of status events that service messages report.
 */
package com.belnozo.agent.model.service.messages

enum class EventType {
    SDS_PACKAGE_STATUS,

    DEVICE_CONNECTION_STATUS,

    UPDATE_CONFIG_STATUS,

    UPGRADE_STATUS
}
