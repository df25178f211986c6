package dev.solnetor.galletra.service

private class SyncArtifactsSortComparator<T> : Comparator<MlsArtifactResponse> {
    /**
     * Null sequences sort before any numbered one.
     */
    override fun compare(a: MlsArtifactResponse, b: MlsArtifactResponse) =
        compareValues(a.sequence, b.sequence)
}
