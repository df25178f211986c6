/*
 * Fetches a conversation's MLS artifacts and applies them in sequence order while holding that
 * conversation's lock, advancing the stored last sequence as each one is consumed. It replays from
 * the start when forced, or when a sequence was recorded but the conversation isn't bootstrapped
 * or has no usable snapshot. Once a welcome applies, the key package is rotated and this key's
 * recovery-rotation time is cleared. Otherwise, some retry and skip patterns seen without a
 * snapshot trigger a recovery key package rotation. The result tells whether a welcome applied.
 */
package dev.solnetor.galletra.core.crypto

import kotlinx.coroutines.sync.withLock

internal suspend fun MlsGroupManager.syncArtifactsUnderLock(
    conversationType: String,
    conversationId: String,
    forceFullResync: Boolean,
): Boolean {
    // The lock and every bridge call use this "type:id" string.
    val key = "$conversationType:$conversationId"
    return withConversationLock(key) {
        val lastSequenceBeforeSync = bridge.getLastArtifactSequence(key)
        val shouldReplayFromStart = forceFullResync ||
            (
                lastSequenceBeforeSync > 0L &&
                    (!bridge.isConversationBootstrapped(key) || !bridge.hasUsableConversationSnapshot(key))
                )
        // Example: with a stored value of 12 and a bootstrapped conversation that has a usable
        // snapshot, only artifacts after 12 are listed; with a stored value of 0, or a replay,
        // null lists them all.
        val sinceSequence = if (shouldReplayFromStart) null else lastSequenceBeforeSync.takeIf { it > 0L }
        val artifacts = mlsService.listArtifacts(conversationType, conversationId, sinceSequence).getOrThrow()
            .sortedBy { it.sequence }
        var appliedWelcome = false
        var sawUnmatchedRecoveryWelcome = false
        var sawWelcomeRetryWithoutSnapshot = false
        var sawCommitRetryWithoutSnapshot = false
        var unresolvedCommitAwaitingWelcome = false
        for ((index, artifact) in artifacts.withIndex()) {
            // This is read before applying, so a welcome that creates the first snapshot counts as
            // recovery.
            val hadUsableSnapshotBeforeApply = bridge.hasUsableConversationSnapshot(key)
            when (bridge.applyIncomingArtifact(key, artifact.artifactType, artifact.artifact)) {
                MlsArtifactApplyResult.APPLIED -> {
                    if (artifact.artifactType.equals("welcome", ignoreCase = true)) {
                        if (!hadUsableSnapshotBeforeApply) {
                            bridge.markConversationReadableSince(key, artifact.createdAt)
                        }
                        appliedWelcome = true
                        unresolvedCommitAwaitingWelcome = false
                    }
                    // As for skipped ones: a stepped-over commit still pending keeps the sequence.
                    if (!unresolvedCommitAwaitingWelcome) {
                        bridge.setLastArtifactSequence(key, artifact.sequence)
                    }
                }
                MlsArtifactApplyResult.SKIPPED -> {
                    if (artifact.artifactType.equals("welcome", ignoreCase = true) && !hadUsableSnapshotBeforeApply) {
                        sawUnmatchedRecoveryWelcome = true
                    }
                    if (!unresolvedCommitAwaitingWelcome) {
                        bridge.setLastArtifactSequence(key, artifact.sequence)
                    }
                }
                MlsArtifactApplyResult.RETRY_LATER -> {
                    if (artifact.artifactType.equals("commit", ignoreCase = true) && !hadUsableSnapshotBeforeApply) {
                        sawCommitRetryWithoutSnapshot = true
                    }
                    if (artifact.artifactType.equals("welcome", ignoreCase = true) && !hadUsableSnapshotBeforeApply) {
                        sawWelcomeRetryWithoutSnapshot = true
                    }
                    // A commit to retry, followed by a welcome later in this batch, is stepped
                    // over because that welcome may bring the missing state. Until a welcome
                    // applies, the stored sequence stays where it was.
                    val hasLaterWelcome = artifacts.drop(index + 1).any { it.artifactType.equals("welcome", ignoreCase = true) }
                    if (artifact.artifactType.equals("commit", ignoreCase = true) && hasLaterWelcome) {
                        unresolvedCommitAwaitingWelcome = true
                    } else {
                        // Stop at the first artifact that has to be retried later.
                        break
                    }
                }
            }
        }
        // The stored sequence has already been written inside the loop. This step only decides
        // what to do about key packages.
        if (appliedWelcome) {
            rotateKeyPackage()
            recoveryRotateGuard.withLock { lastRecoveryRotateAt.remove(key) }
        } else if (
            !bridge.hasUsableConversationSnapshot(key) &&
            (
                (unresolvedCommitAwaitingWelcome && sawUnmatchedRecoveryWelcome) ||
                    sawWelcomeRetryWithoutSnapshot ||
                    sawCommitRetryWithoutSnapshot
                )
        ) {
            maybeRotateRecoveryKeyPackage(key)
        }
        appliedWelcome
    }
}
