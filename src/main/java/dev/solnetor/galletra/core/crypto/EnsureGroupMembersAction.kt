/*
 * Brings the other members' devices into a conversation's group. It collects their key packages
 * and keeps the newest per device. It drops devices already welcomed unless the manager allows a
 * retry with a fresh package. It then adds them to the existing group or bootstraps a new one.
 */
package dev.solnetor.galletra.core.crypto

private class EnsureGroupMembersAction(
    private val otherMemberIds: List<String>,
    private val manager: MlsGroupManager,
    private val key: String,
    private val conversationType: String,
    private val conversationId: String,
    private val isCoordinator: Boolean,
) {
    suspend fun run() {
        val keyPackages = ArrayList<MlsKeyPackageResponse>()
        for (memberId in otherMemberIds) {
            // getOrThrow makes any failed listing abort the whole run before anything is added.
            keyPackages.addAll(manager.mlsService.listKeyPackages(memberId).getOrThrow())
        }

        // Keep only the most recently updated key package per device.
        val latestKeyPackageByDevice = keyPackages
            .groupBy { it.deviceId }
            .values
            .mapNotNull { candidates -> candidates.maxByOrNull { it.updatedAt } }

        val candidateKeyPackages = ArrayList<MlsKeyPackageResponse>()
        for (candidate in latestKeyPackageByDevice) {
            // Unwelcomed devices always qualify; welcomed ones only when the manager approves
            // retrying with this package id.
            val alreadyWelcomed = manager.bridge.hasWelcomedDevice(key, candidate.deviceId)
            if (!alreadyWelcomed) {
                candidateKeyPackages.add(candidate)
                continue
            }
            if (manager.shouldRetryWelcomedDeviceWithFreshKeyPackage(key, candidate.deviceId, candidate.id)) {
                candidateKeyPackages.add(candidate)
            }
        }

        if (candidateKeyPackages.isEmpty()) {
            return
        }

        // Adding straight to the existing group needs both a local bootstrap flag and at least one
        // server artifact; otherwise control falls through to the bootstrap path.
        val bootstrapped = manager.bridge.isConversationBootstrapped(key)
        if (bootstrapped) {
            val existingArtifacts = manager.mlsService
                .listArtifacts(conversationType, conversationId, limit = 1)
                .getOrThrow()
            if (existingArtifacts.isNotEmpty()) {
                manager.addMembersBestEffort(key, conversationType, conversationId, candidateKeyPackages)
                return
            }
        }

        // Non-coordinators only bootstrap when the server has no artifacts yet.
        if (!isCoordinator) {
            val serverArtifacts = manager.mlsService
                .listArtifacts(conversationType, conversationId, limit = 1)
            // A failed lookup makes a non-coordinator quietly back off instead of throwing, unlike
            // the getOrThrow check above.
            if (serverArtifacts.isFailure) {
                return
            }
            if (serverArtifacts.getOrThrow().isNotEmpty()) {
                return
            }
        }

        val addedAny = manager.addMembersBestEffort(key, conversationType, conversationId, candidateKeyPackages)
        // Marking happens only after at least one device was added, so an attempt where every add
        // failed leaves the conversation unbootstrapped.
        if (addedAny) {
            manager.bridge.markConversationBootstrapped(key)
        }
    }
}
