/*
 * Serializable user record in which email, googleId and avatar default to null when omitted.
 */
package dev.solnetor.galletra.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val username: String,
    val email: String? = null,
    val googleId: String? = null,
    val avatarUrl: String? = null
)
