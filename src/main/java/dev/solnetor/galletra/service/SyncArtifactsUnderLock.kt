/*
 * Fetches new MLS artifacts for one conversation from the service and applies them in sequence
 * order, while holding a per-conversation lock keyed "type:id". The stored last sequence sets
 * where the fetch starts. Each applied or skipped artifact moves it forward, unless a commit is
 * waiting on a later welcome. Only an applied welcome marks the device as a new member, which
 * rotates the key package, clears the recovery rotation timestamp and makes the result true.
 */
package dev.solnetor.galletra.service

import dev.solnetor.galletra.crypto.MlsArtifactApplyResult
import dev.solnetor.galletra.crypto.MlsCryptoBridge
import kotlinx.coroutines.sync.withLock

internal suspend fun MlsGroupManager.syncArtifactsUnderLock(
    conversationType: String,
    conversationId: String,
    forceFullResync: Boolean
): Boolean {
    val key = "$conversationType:$conversationId"
    return withConversationLock(key) {
        val lastSeq = MlsCryptoBridge.getLastArtifactSequence(key)
        // Replays from the start when forced, or when a cursor exists but the group is not
        // bootstrapped or has no usable snapshot. For example, lastSeq 40 with no snapshot fetches
        // the whole list again.
        val shouldReplayFromStart = forceFullResync ||
            (
                lastSeq > 0L &&
                    !(
                        MlsCryptoBridge.isConversationBootstrapped(key) &&
                            MlsCryptoBridge.hasUsableConversationSnapshot(key)
                        )
                )

        // A null cursor asks for every artifact, and a stored 0 is treated as having no cursor.
        val after = if (!shouldReplayFromStart && lastSeq > 0L) lastSeq else null
        val artifacts = mlsService.listArtifacts(conversationType, conversationId, after).getOrThrow()
            .sortedBy { it.sequence }

        var newMember = false
        var unresolvedCommitAwaitingWelcome = false
        var sawUnmatchedRecoveryWelcome = false

        for ((index, artifact) in artifacts.withIndex()) {
            // Read before applying, so a welcome that made the conversation readable can be told
            // apart from one arriving while state already existed.
            val hadUsableSnapshotBeforeApply = MlsCryptoBridge.hasUsableConversationSnapshot(key)
            when (
                MlsCryptoBridge.applyIncomingArtifact(
                    conversationId = key,
                    artifactType = artifact.artifactType,
                    artifact = artifact.artifact
                )
            ) {
                MlsArtifactApplyResult.APPLIED -> {
                    if (artifact.artifactType.equals("welcome", ignoreCase = true)) {
                        if (!hadUsableSnapshotBeforeApply) {
                            MlsCryptoBridge.markConversationReadableSince(key, artifact.createdAt)
                        }
                        newMember = true
                        unresolvedCommitAwaitingWelcome = false
                    }
                    // As for skipped ones: a commit still waiting on a welcome keeps the sequence.
                    if (!unresolvedCommitAwaitingWelcome) {
                        MlsCryptoBridge.setLastArtifactSequence(key, artifact.sequence)
                    }
                }

                MlsArtifactApplyResult.SKIPPED -> {
                    if (
                        artifact.artifactType.equals("welcome", ignoreCase = true) &&
                        !hadUsableSnapshotBeforeApply
                    ) {
                        // Records a welcome that was skipped while no usable snapshot existed, for
                        // the recovery check after the loop.
                        sawUnmatchedRecoveryWelcome = true
                    }
                    if (!unresolvedCommitAwaitingWelcome) {
                        MlsCryptoBridge.setLastArtifactSequence(key, artifact.sequence)
                    }
                }

                MlsArtifactApplyResult.RETRY_LATER ->
                    if (
                        artifact.artifactType.equals("commit", ignoreCase = true) &&
                        artifacts.drop(index + 1).any { it.artifactType.equals("welcome", ignoreCase = true) }
                    ) {
                        // The commit is held back only when a welcome appears later in this batch.
                        // From here on the cursor stays put, so the next sync fetches the commit
                        // again.
                        unresolvedCommitAwaitingWelcome = true
                    } else {
                        // Stop at the first artifact that cannot be applied yet
                        break
                    }
            }
        }

        if (!newMember) {
            if (
                unresolvedCommitAwaitingWelcome &&
                sawUnmatchedRecoveryWelcome &&
                !MlsCryptoBridge.hasUsableConversationSnapshot(key)
            ) {
                // Runs only when a commit waited on a welcome, a welcome was skipped without a
                // snapshot, and there is still no snapshot.
                maybeRotateRecoveryKeyPackage(key)
            }
            return@withConversationLock false
        }

        rotateKeyPackage()
        // Removed under the guard so that a later recovery rotation for this conversation is not
        // held back by an old timestamp.
        recoveryRotateGuard.withLock {
            lastRecoveryRotateAt.remove(key)
        }
        true
    }
}
