/*
 * Carries a message identifier and an optional payload version for kotlinx serialization.
 */
package dev.solnetor.galletra.push

import kotlinx.serialization.Serializable

/**
 * Because payloadVersion has a default, input without it still decodes and gets null.
 */
@Serializable
data class PushWakePayload(
    val messageId: String,
    val payloadVersion: String? = null,
)
