/*
 * Applies one incoming artifact under the conversation's lock and may rotate key packages
 * depending on the result. The stored sequence advances unless the result is RETRY_LATER.
 */
package dev.solnetor.galletra.core.crypto

suspend fun MlsGroupManager.processLiveArtifact(
    conversationType: String,
    conversationId: String,
    sequence: Long?,
    artifactType: String,
    artifact: String,
    createdAt: String? = null,
): MlsArtifactApplyResult {
    val key = "$conversationType:$conversationId"
    return withConversationLock(key) {
        // With stored sequence 7, artifact 7 or 5 is skipped. A null sequence is never skipped.
        if (sequence != null && sequence <= bridge.getLastArtifactSequence(key)) {
            return@withConversationLock MlsArtifactApplyResult.SKIPPED
        }
        // Read before applying, so a welcome can tell if it made the conversation readable for the
        // first time.
        val hadUsableSnapshotBeforeApply = bridge.hasUsableConversationSnapshot(key)
        val outcome = bridge.applyIncomingArtifact(key, artifactType, artifact)
        if (outcome == MlsArtifactApplyResult.APPLIED && artifactType == "welcome") {
            if (!hadUsableSnapshotBeforeApply && createdAt != null) {
                bridge.markConversationReadableSince(key, createdAt)
            }
            // A failed rotation is ignored, so APPLIED is still returned.
            runCatching { rotateKeyPackage() }
        } else if (
            outcome == MlsArtifactApplyResult.RETRY_LATER &&
            (artifactType.equals("welcome", ignoreCase = true) ||
                artifactType.equals("commit", ignoreCase = true)) &&
            !hadUsableSnapshotBeforeApply &&
            !bridge.hasUsableConversationSnapshot(key)
        ) {
            maybeRotateRecoveryKeyPackage(key)
        }
        // After RETRY_LATER the sequence is not stored, so the same artifact passes the skip check
        // on its next attempt.
        if (sequence != null && outcome != MlsArtifactApplyResult.RETRY_LATER) {
            bridge.setLastArtifactSequence(key, sequence)
        }
        outcome
    }
}
