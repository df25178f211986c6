/*
 * One conversation's stored MLS state, with the flag already decoded to Boolean.
 */
package dev.solnetor.galletra.core.persistence

data class StoredConversationState(
    val conversationId: String,
    val snapshotJson: String?,
    val bootstrapped: Boolean,
    val lastArtifactSequence: Long,
)
