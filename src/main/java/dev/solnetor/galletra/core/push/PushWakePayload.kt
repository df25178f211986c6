package dev.solnetor.galletra.core.push

import kotlinx.serialization.Serializable

/**
 * Content-free push wake message.
 * No cleartext content / sender / conversation metadata.
 */
@Serializable
data class PushWakePayload(
    val messageId: String,
    val payloadVersion: String? = null,
)
