/*
 * Serializable request carrying a device's key package; ciphersuite, fingerprint and expiry
 * default to null when omitted.
 */
package dev.solnetor.galletra.core.crypto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterMlsKeyPackageRequest(
    val deviceId: String,
    val keyPackage: String,
    val ciphersuite: String? = null,
    val credentialFingerprint: String? = null,
    val expiresAt: String? = null,
)
