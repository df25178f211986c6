/*
 * Serializable user profile record; only id and username must be supplied.
 */
package dev.solnetor.galletra.profile

import kotlinx.serialization.Serializable

/**
 * Absent optional fields decode as null, or empty bio.
 */
@Serializable
data class User(
    val id: String,
    val username: String,
    val email: String? = null,
    val googleId: String? = null,
    val avatarUrl: String? = null,
    val bio: String = ""
)
