/*
 * Holds one conversation's optional JSON snapshot with its bootstrapped value and last artifact
 * sequence number.
 */
package dev.solnetor.galletra.db

data class MlsConversationState(
    val conversationId: String,
    val snapshotJson: String?,
    val bootstrapped: Long,
    val lastArtifactSequence: Long,
)
