/*
 * Serializable record of one MLS key package returned by the server; MlsService decodes register
 * and list responses into it.
 */
package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

@Serializable
data class MlsKeyPackageResponse(
    val id: String,
    val userId: String,
    val deviceId: String,
    val keyPackage: String,
    val ciphersuite: String,
    val credentialFingerprint: String? = null,
    val expiresAt: String? = null,
    val updatedAt: String,
)
