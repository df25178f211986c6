/*
 * Applies one incoming artifact for a conversation key, skipping any whose sequence is not above
 * the last recorded one, and advances that recorded sequence afterwards.
 */
package dev.solnetor.galletra.service

import dev.solnetor.galletra.crypto.MlsArtifactApplyResult
import dev.solnetor.galletra.crypto.MlsCryptoBridge

internal suspend fun MlsGroupManager.applyLiveArtifact(
    sequence: Long?,
    key: String,
    artifactType: String,
    artifact: String,
    createdAt: String?
): MlsArtifactApplyResult {
    if (sequence != null && sequence <= MlsCryptoBridge.getLastArtifactSequence(key)) {
        return MlsArtifactApplyResult.SKIPPED
    }
    // Checked before applying, so readability is only marked when a welcome first gives a usable
    // snapshot.
    val hadUsableSnapshotBeforeApply = MlsCryptoBridge.hasUsableConversationSnapshot(key)
    val outcome = MlsCryptoBridge.applyIncomingArtifact(key, artifactType, artifact)
    if (outcome == MlsArtifactApplyResult.APPLIED &&
        artifactType == "welcome"
    ) {
        if (!hadUsableSnapshotBeforeApply) {
            createdAt?.let { MlsCryptoBridge.markConversationReadableSince(key, it) }
        }
        runCatching { rotateKeyPackage() }
    }
    // A RETRY_LATER artifact keeps the old sequence so a redelivery is not skipped.
    if (sequence != null && outcome != MlsArtifactApplyResult.RETRY_LATER) {
        MlsCryptoBridge.setLastArtifactSequence(key, sequence)
    }
    return outcome
}
