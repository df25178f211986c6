/*
 * Exposes MlsCryptoBridge as a singleton implementation of MlsGroupManagerBridge, so code written
 * against the interface can use the runtime bridge. Each override passes its arguments on
 * unchanged and returns the delegate's result, with no checks, caching or state of its own. Any
 * per-conversation sequence numbers and bootstrap or welcomed-device flags that these getters and
 * setters share are held behind MlsCryptoBridge, not in this object.
 */
package dev.solnetor.galletra.core.crypto

/** Group manager bridge that delegates every call to [MlsCryptoBridge]. */
object RuntimeMlsGroupManagerBridge : MlsGroupManagerBridge {
    override fun getLastArtifactSequence(conversationKey: String): Long =
        MlsCryptoBridge.getLastArtifactSequence(conversationKey)

    override fun isConversationBootstrapped(conversationKey: String): Boolean =
        MlsCryptoBridge.isConversationBootstrapped(conversationKey)

    override fun hasUsableConversationSnapshot(conversationKey: String): Boolean =
        MlsCryptoBridge.hasUsableConversationSnapshot(conversationKey)

    /**
     * Takes a conversation ID rather than the conversation key that the state accessors use, and
     * passes it through unchanged.
     */
    override fun applyIncomingArtifact(
        conversationId: String,
        artifactType: String,
        artifact: String,
    ): MlsArtifactApplyResult =
        MlsCryptoBridge.applyIncomingArtifact(conversationId, artifactType, artifact)

    /**
     * The timestamp stays a raw string and is not parsed here.
     */
    override fun markConversationReadableSince(conversationKey: String, createdAt: String) {
        MlsCryptoBridge.markConversationReadableSince(conversationKey, createdAt)
    }

    /**
     * The new sequence is not compared with the stored one at this layer, so nothing here stops it
     * from moving backwards.
     */
    override fun setLastArtifactSequence(conversationKey: String, sequence: Long) {
        MlsCryptoBridge.setLastArtifactSequence(conversationKey, sequence)
    }

    override fun generateKeyPackagePayload(): MlsKeyPackagePayload =
        MlsCryptoBridge.generateKeyPackagePayload()

    override fun hasWelcomedDevice(conversationKey: String, deviceId: String): Boolean =
        MlsCryptoBridge.hasWelcomedDevice(conversationKey, deviceId)

    /**
     * The key package list is forwarded as given, so this layer does not reject an empty or
     * duplicated list.
     */
    override fun addGroupMembers(
        conversationId: String,
        keyPackages: List<String>,
    ): MlsAddMembersResult = MlsCryptoBridge.addGroupMembers(conversationId, keyPackages)

    override fun markDeviceWelcomed(conversationKey: String, deviceId: String) {
        MlsCryptoBridge.markDeviceWelcomed(conversationKey, deviceId)
    }

    override fun markConversationBootstrapped(conversationKey: String) {
        MlsCryptoBridge.markConversationBootstrapped(conversationKey)
    }
}
