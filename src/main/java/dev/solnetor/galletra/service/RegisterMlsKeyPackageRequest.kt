/*
 * Holds a device's MLS key package registration; only deviceId and keyPackage must be given.
 */
package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be absent from input when decoding.
 */
@Serializable
data class RegisterMlsKeyPackageRequest(
    val deviceId: String,
    val keyPackage: String,
    val ciphersuite: String? = null,
    val credentialFingerprint: String? = null,
    val expiresAt: String? = null,
)
