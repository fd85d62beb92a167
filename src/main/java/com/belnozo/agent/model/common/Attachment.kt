/*
 * Wraps one file path as an attachment; as a data class, two attachments with the same path are
 * equal.
 */
package com.belnozo.agent.model.common

data class Attachment (
    val filePath: String,
)
