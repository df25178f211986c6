/*
 * Declares the group-state operations that the artifact sync calls through `bridge`: applying
 * incoming artifacts, and reading or writing each conversation's last sequence, bootstrap flag,
 * snapshot status and readable-since time, keyed by one conversation key string.
 */
package dev.solnetor.galletra.core.crypto

interface MlsGroupManagerBridge {
    fun generateKeyPackagePayload(): MlsKeyPackagePayload
    fun addGroupMembers(conversationId: String, keyPackages: List<String>): MlsAddMembersResult
    fun applyIncomingArtifact(conversationId: String, artifactType: String, artifact: String): MlsArtifactApplyResult
    fun hasWelcomedDevice(conversationKey: String, deviceId: String): Boolean
    fun markDeviceWelcomed(conversationKey: String, deviceId: String)
    /**
     * The sync treats 0 or less as no stored sequence and then lists artifacts from the start.
     */
    fun getLastArtifactSequence(conversationKey: String): Long
    fun setLastArtifactSequence(conversationKey: String, sequence: Long)
    fun isConversationBootstrapped(conversationKey: String): Boolean
    fun markConversationBootstrapped(conversationKey: String)
    fun hasUsableConversationSnapshot(conversationKey: String): Boolean
    fun markConversationReadableSince(conversationKey: String, createdAt: String)
}
