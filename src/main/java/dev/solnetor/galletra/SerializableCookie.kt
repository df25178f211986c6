package dev.solnetor.galletra

import kotlinx.serialization.Serializable

/**
 * Stored form of a Ktor cookie; the encoding is the CookieEncoding name and expires is a GMT
 * timestamp in milliseconds.
 */
@Serializable
data class SerializableCookie(
    val name: String,
    val value: String,
    val encoding: String,
    val maxAge: Int?,
    val expires: Long?,
    val domain: String?,
    val path: String?,
    val secure: Boolean,
    val httpOnly: Boolean,
    val extensions: Map<String, String?>,
)
