/*
 * Key package data for one device, with ciphersuite and join session.
 */
package dev.solnetor.galletra.core.crypto

data class MlsKeyPackagePayload(
    val deviceId: String,
    val keyPackage: String,
    val ciphersuite: String,
    val credentialFingerprint: String,
    val joinSessionId: String,
)
