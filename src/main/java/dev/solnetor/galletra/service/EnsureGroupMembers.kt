/*
 * Ensures the other members of a conversation are in its group, on the IO dispatcher, holding the
 * conversation lock for key "type:id".
 */
package dev.solnetor.galletra.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MlsGroupManager.syncAndEnsureGroupMembers(
    conversationType: String,
    conversationId: String,
    memberIds: List<String>,
    currentUserId: String
) = withContext(Dispatchers.IO) {
    val key = "$conversationType:$conversationId"
    val otherMemberIds = memberIds.filter { it != currentUserId }
    // A list holding only the current user, or an empty list, needs no group work.
    if (otherMemberIds.isEmpty()) {
        return@withContext
    }

    // The member with the smallest id coordinates group creation; everyone else syncs first.
    val isCoordinator = memberIds.minOrNull() == currentUserId
    if (!isCoordinator) {
        // Sync failures are ignored, and the locked step still runs.
        runCatching { syncArtifacts(conversationType, conversationId) }
    }

    withConversationLock(key) {
        ensureGroupMembersLocked(
            otherMemberIds,
            key,
            conversationType,
            conversationId,
            isCoordinator
        )
    }
}
