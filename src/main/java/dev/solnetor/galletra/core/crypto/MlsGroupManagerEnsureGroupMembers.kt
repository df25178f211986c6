/*
 * Hands a conversation's members, minus the current user, to the locked member check, keyed by
 * "type:id".
 */
package dev.solnetor.galletra.core.crypto

suspend fun MlsGroupManager.ensureGroupMembers(
    conversationType: String,
    conversationId: String,
    memberIds: List<String>,
    currentUserId: String,
) {
    val key = "$conversationType:$conversationId"
    val otherMemberIds = memberIds.filter { it != currentUserId }
    if (otherMemberIds.isEmpty()) return
    // The smallest id in string order coordinates, so ["b","a"] makes "a" the coordinator.
    val isCoordinator = memberIds.minOrNull() == currentUserId
    if (!isCoordinator) {
        // Non-coordinators sync artifacts outside the lock, and any failure is ignored.
        runCatching { syncArtifacts(conversationType, conversationId) }
    }
    withConversationLock(key) {
        ensureGroupMembersLocked(otherMemberIds, key, conversationType, conversationId, isCoordinator)
    }
}
