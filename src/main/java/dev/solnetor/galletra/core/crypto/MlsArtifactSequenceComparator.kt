/*
 * Orders artifact responses by ascending sequence, so that sorting puts earlier artifacts first.
 */
package dev.solnetor.galletra.core.crypto

object MlsArtifactSequenceComparator : Comparator<MlsArtifactResponse> {
    override fun compare(a: MlsArtifactResponse, b: MlsArtifactResponse) =
        compareValues(a.sequence, b.sequence)
}
