/*
 * Immutable value pairing one device's key package with its ciphersuite, credential fingerprint
 * and join session.
 */
package dev.solnetor.galletra.crypto

data class MlsKeyPackagePayload(
    val deviceId: String,
    val keyPackage: String,
    val ciphersuite: String,
    val credentialFingerprint: String,
    val joinSessionId: String
)
