/*
 * Names the two supported data formats, RAW_IHS and JSON.
 */
package com.belnozo.agent.model.common

enum class DataType {
    RAW_IHS,
    JSON
}
