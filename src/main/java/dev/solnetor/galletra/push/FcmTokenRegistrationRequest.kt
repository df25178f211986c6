/*
 * Serializable body for registering an FCM token with platform and device id.
 */
package dev.solnetor.galletra.push

import kotlinx.serialization.Serializable

@Serializable
data class FcmTokenRegistrationRequest(
    val token: String,
    val platform: String,
    val deviceId: String
)
