package dev.solnetor.galletra.service

import dev.solnetor.galletra.crypto.MlsCryptoBridge

internal suspend fun MlsGroupManager.ensureGroupMembersLocked(
    otherMemberIds: List<String>,
    key: String,
    conversationType: String,
    conversationId: String,
    isCoordinator: Boolean,
) {
    val keyPackages = otherMemberIds
        .flatMap { userId -> mlsService.listKeyPackages(userId).getOrThrow() }
        // Keep only the most recently updated KeyPackage per device.
        .groupBy { it.deviceId }
        .values
        .mapNotNull { perDevice -> perDevice.maxByOrNull { it.updatedAt } }
        .filter { keyPackage ->
            if (!MlsCryptoBridge.hasWelcomedDevice(key, keyPackage.deviceId)) return@filter true
            // An already-welcomed device passes only when this says a retry with the current
            // KeyPackage is warranted.
            shouldRetryWelcomedDeviceWithFreshKeyPackage(
                conversationKey = key,
                deviceId = keyPackage.deviceId,
                keyPackageId = keyPackage.id,
            )
        }

    if (keyPackages.isEmpty()) return

    if (MlsCryptoBridge.isConversationBootstrapped(key)) {
        // A throw here propagates; a bootstrapped group with published artifacts adds members
        // directly.
        val serverArtifacts = mlsService.listArtifacts(conversationType, conversationId, limit = 1).getOrThrow()
        if (serverArtifacts.isNotEmpty()) {
            addMembersBestEffort(key, conversationType, conversationId, keyPackages)
            return
        }
    }

    // Once the roster is already present on the server, only the coordinator
    // should follow add-member flows. Followers must wait for the backend to
    // deliver their welcome instead of racing additional commits.
    if (!isCoordinator) {
        // Unlike the check above, a failed lookup makes a non-coordinator return rather than
        // throw.
        val serverArtifactsForJoiner =
            mlsService.listArtifacts(conversationType, conversationId, limit = 1).getOrNull() ?: return
        if (serverArtifactsForJoiner.isNotEmpty()) {
            return
        }
    }

    val addedAny = addMembersBestEffort(key, conversationType, conversationId, keyPackages)
    // Bootstrapping is recorded only when at least one member was added, so an all-skipped run is
    // tried again later.
    if (addedAny) {
        MlsCryptoBridge.markConversationBootstrapped(key)
    }
}
