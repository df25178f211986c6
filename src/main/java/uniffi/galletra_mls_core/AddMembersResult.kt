package uniffi.galletra_mls_core

/**
 * updatedSnapshot is already at the commit's epoch; commit and welcome are Base64 artifacts to
 * publish, commit first.
 */
data class AddMembersResult (
    var `updatedSnapshot`: GroupSnapshot,
    var `commit`: kotlin.String,
    var `welcome`: kotlin.String
) {
    companion object
}
