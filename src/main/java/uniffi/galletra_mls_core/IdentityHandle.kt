package uniffi.galletra_mls_core

/**
 * A user's credential on one device, as returned by initIdentity and passed back unchanged to
 * generateKeyPackage, createGroup and createJoinSnapshot.
 */
data class IdentityHandle (
    var `userId`: kotlin.String,
    var `deviceId`: kotlin.String,
    var `credentialFingerprint`: kotlin.String
) {
    companion object
}
