/*
 * One conversation's stored MLS state, with the bootstrapped flag already converted to a Boolean.
 */
package dev.solnetor.galletra.persistence

internal data class StoredConversationState(
    val conversationId: String,
    val snapshotJson: String?,
    val bootstrapped: Boolean,
    val lastArtifactSequence: Long,
)
