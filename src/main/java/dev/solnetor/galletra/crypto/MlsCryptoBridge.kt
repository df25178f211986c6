/*
 * Gives the rest of the app one process-wide entry point for MLS messaging. Every call is
 * forwarded unchanged to a single MlsCryptoEngine wired to the Android core and platform
 * implementations. The one exception is getDeviceId, which reads the platform bridge directly. The
 * object adds no checks, caching or error handling of its own, so results, nulls and exceptions
 * are exactly the engine's.
 */
package dev.solnetor.galletra.crypto

object MlsCryptoBridge {
    /**
     * Built once, when the object is first accessed. Whatever state the engine keeps is therefore
     * shared by every caller of this object.
     */
    private val engine = MlsCryptoEngine(
        AndroidMlsCoreOps,
        AndroidPlatformBridge
    )

    fun encryptApplicationMessage(conversationId: String, plaintext: String): MlsOutboundMessage {
        return engine.encryptApplicationMessage(conversationId, plaintext)
    }

    /**
     * A null from the engine is passed straight back; no other value is produced here.
     */
    fun decryptApplicationMessage(conversationId: String, ciphertext: String): String? {
        return engine.decryptApplicationMessage(conversationId, ciphertext)
    }

    fun decryptNotificationEnvelope(conversationId: String, messageId: String, encryptedBlob: String): String? {
        return engine.decryptNotificationEnvelope(conversationId, messageId, encryptedBlob)
    }

    fun lookupDecryptedMessage(conversationId: String, messageId: String): String? {
        return engine.lookupDecryptedMessage(conversationId, messageId)
    }

    fun cacheDecryptedMessage(conversationId: String, messageId: String, plaintext: String) {
        engine.cacheDecryptedMessage(conversationId, messageId, plaintext)
    }

    /**
     * Skips the engine and reads the same AndroidPlatformBridge instance that was handed to the
     * engine at construction.
     */
    fun getDeviceId(): String {
        return AndroidPlatformBridge.deviceId
    }

    fun generateKeyPackagePayload(): MlsKeyPackagePayload? {
        return engine.generateKeyPackagePayload()
    }

    fun applyIncomingArtifact(conversationId: String, artifactType: String, artifact: String): MlsArtifactApplyResult {
        return engine.applyIncomingArtifact(conversationId, artifactType, artifact)
    }

    fun addGroupMembers(conversationId: String, keyPackages: List<String>): MlsAddMembersResult? {
        return engine.addGroupMembers(conversationId, keyPackages)
    }

    /**
     * Keyed by clientMessageId, which is a different key from the messageId used by
     * cacheDecryptedMessage and lookupDecryptedMessage.
     */
    fun cacheSentMessage(conversationId: String, clientMessageId: String, plaintext: String) {
        engine.cacheSentMessage(conversationId, clientMessageId, plaintext)
    }

    fun lookupSentMessage(conversationId: String, clientMessageId: String): String? {
        return engine.lookupSentMessage(conversationId, clientMessageId)
    }

    /**
     * This group of calls takes a conversationKey rather than a conversationId and hands it to the
     * engine unchanged.
     */
    fun isConversationBootstrapped(conversationKey: String): Boolean {
        return engine.isConversationBootstrapped(conversationKey)
    }

    fun hasUsableConversationSnapshot(conversationKey: String): Boolean {
        return engine.hasUsableConversationSnapshot(conversationKey)
    }

    fun markConversationBootstrapped(conversationKey: String) {
        engine.markConversationBootstrapped(conversationKey)
    }

    fun markConversationReadableSince(conversationKey: String, createdAt: String) {
        engine.markConversationReadableSince(conversationKey, createdAt)
    }

    fun shouldHideUndecryptableMessage(conversationKey: String, createdAt: String): Boolean {
        return engine.shouldHideUndecryptableMessage(conversationKey, createdAt)
    }

    fun hasWelcomedDevice(conversationKey: String, deviceId: String): Boolean {
        return engine.hasWelcomedDevice(conversationKey, deviceId)
    }

    fun markDeviceWelcomed(conversationKey: String, deviceId: String) {
        engine.markDeviceWelcomed(conversationKey, deviceId)
    }

    fun getLastArtifactSequence(conversationKey: String): Long {
        return engine.getLastArtifactSequence(conversationKey)
    }

    /**
     * The Long sequence is passed through as given, with no comparison against the value
     * getLastArtifactSequence returns.
     */
    fun setLastArtifactSequence(conversationKey: String, sequence: Long) {
        engine.setLastArtifactSequence(conversationKey, sequence)
    }

    fun getConversationDebugInfo(conversationId: String): String? {
        return engine.getConversationDebugInfo(conversationId)
    }
}
