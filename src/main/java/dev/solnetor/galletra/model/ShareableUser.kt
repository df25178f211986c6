/*
 * Serializable user record whose avatar is optional and whose shared flag defaults to false.
 */
package dev.solnetor.galletra.model

import kotlinx.serialization.Serializable

@Serializable
data class ShareableUser(
    val id: String,
    val username: String,
    val avatarUrl: String? = null,
    val shared: Boolean = false
)
