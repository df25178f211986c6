/*
 * Immutable record of three strings that kotlinx.serialization can encode and decode.
 */
package dev.solnetor.galletra.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses each property's declared name as its key.
 */
@Serializable
data class CircleJoinCode(
    val id: String,
    val code: String,
    val createdAt: String
)
