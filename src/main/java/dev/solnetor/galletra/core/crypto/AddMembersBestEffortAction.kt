/*
 * Adds the given key packages to the group one at a time, publishing each add's artifacts and
 * marking its device welcomed, and returns whether any add succeeded.
 */
package dev.solnetor.galletra.core.crypto

private class AddMembersBestEffortAction(
    private val keyPackages: List<MlsKeyPackageResponse>,
    private val manager: MlsGroupManager,
    private val key: String,
    private val conversationType: String,
    private val conversationId: String,
) {
    suspend fun invoke(): Boolean {
        var addedAny = false
        for (keyPackage in keyPackages) {
            // A null result skips only this device, so one failed add does not stop the rest.
            val addResult = manager.bridge.addGroupMembers(key, listOf(keyPackage.keyPackage)) ?: continue
            manager.publishArtifacts(key, conversationType, conversationId, addResult)
            manager.bridge.markDeviceWelcomed(key, keyPackage.deviceId)
            addedAny = true
        }
        return addedAny
    }
}
