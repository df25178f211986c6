package dev.solnetor.galletra.service

private class SyncArtifactsSortComparator : Comparator<MlsArtifactResponse> {
    /**
     * Orders artifacts by their sequence, oldest first.
     */
    override fun compare(a: MlsArtifactResponse, b: MlsArtifactResponse) =
        compareValues(a.sequence, b.sequence)
}
