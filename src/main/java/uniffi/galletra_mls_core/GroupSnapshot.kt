package uniffi.galletra_mls_core

/**
 * One member's group state: the clear header plus encryptedState, sealed under the snapshot
 * secret. serializeSnapshot turns it into the stored text.
 */
data class GroupSnapshot (
    var `schemaVersion`: kotlin.UInt,
    var `groupId`: kotlin.String,
    var `epoch`: kotlin.ULong,
    var `userId`: kotlin.String,
    var `deviceId`: kotlin.String,
    var `encryptedState`: kotlin.String,
    var `integrityTag`: kotlin.String
) {
    companion object
}
