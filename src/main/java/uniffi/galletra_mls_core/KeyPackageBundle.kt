package uniffi.galletra_mls_core

/**
 * keyPackage is uploaded as is; joinSessionState is the private part the caller stores to open a
 * Welcome for this key package later (restoreJoinSession).
 */
data class KeyPackageBundle (
    var `keyPackage`: kotlin.String,
    var `ciphersuite`: kotlin.String,
    var `credentialFingerprint`: kotlin.String,
    var `joinSessionId`: kotlin.String,
    var `joinSessionState`: kotlin.String
) {
    companion object
}
