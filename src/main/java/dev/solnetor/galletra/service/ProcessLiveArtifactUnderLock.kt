/*
 * Runs applyLiveArtifact on the IO dispatcher under withConversationLock for key "type:id", so the
 * sequence check, the apply and the sequence update happen in one locked step.
 */
package dev.solnetor.galletra.service

import dev.solnetor.galletra.crypto.MlsArtifactApplyResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MlsGroupManager.processLiveArtifactUnderLock(
    conversationType: String,
    conversationId: String,
    artifactType: String,
    artifact: String,
    sequence: Long?,
    createdAt: String?
): MlsArtifactApplyResult = withContext(Dispatchers.IO) {
    val key = "$conversationType:$conversationId"
    withConversationLock(key) {
        applyLiveArtifact(sequence, key, artifactType, artifact, createdAt)
    }
}
