package uniffi.galletra_mls_core

/**
 * An encrypted application message; epoch is the group epoch it was sent in. commit and welcome
 * are null unless the core attaches a handshake to the message.
 */
data class ApplicationMessage (
    var `ciphertext`: kotlin.String,
    var `epoch`: kotlin.ULong,
    var `wireFormat`: kotlin.String,
    var `commit`: kotlin.String?,
    var `welcome`: kotlin.String?
) {
    companion object
}
