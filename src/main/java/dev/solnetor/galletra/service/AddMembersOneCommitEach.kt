package dev.solnetor.galletra.service

import dev.solnetor.galletra.crypto.MlsCryptoBridge

/**
 * Body of [MlsGroupManager.addMembersBestEffort]: adds each KeyPackage in its
 * own commit, publishes the resulting artifacts and marks the device as
 * welcomed. KeyPackages the bridge cannot add are skipped. Returns whether
 * any member was added.
 */
internal suspend fun MlsGroupManager.addMembersOneCommitEach(
    conversationType: String,
    conversationId: String,
    key: String,
    keyPackages: List<MlsKeyPackageResponse>,
): Boolean {
    var addedAny = false
    for (kp in keyPackages) {
        // A null result means the bridge could not add this KeyPackage; it is skipped so the
        // remaining devices still get their own commit.
        val result = MlsCryptoBridge.addGroupMembers(key, listOf(kp.keyPackage)) ?: continue
        publishArtifacts(key, conversationType, conversationId, result)
        // Marked only after publishing, so a failed publish leaves the device eligible for another
        // attempt.
        MlsCryptoBridge.markDeviceWelcomed(key, kp.deviceId)
        // Records the KeyPackage just used, so only a fresh one re-adds this device later.
        shouldRetryWelcomedDeviceWithFreshKeyPackage(key, kp.deviceId, kp.id)
        addedAny = true
    }
    return addedAny
}
