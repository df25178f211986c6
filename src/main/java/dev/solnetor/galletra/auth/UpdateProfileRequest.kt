/*
 * Serializable holder for a username and a bio, both required and non-null.
 */
package dev.solnetor.galletra.auth

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val username: String,
    val bio: String
)
