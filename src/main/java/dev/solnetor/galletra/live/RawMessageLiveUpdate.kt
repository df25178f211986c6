package dev.solnetor.galletra.live

import kotlinx.serialization.Serializable

/**
 * Not a LiveUpdate, unlike MlsArtifactLiveUpdate.
 */
@Serializable
internal data class RawMessageLiveUpdate(
    val kind: LiveUpdateKind,
    val action: String,
    val conversationType: String,
    val conversationId: String,
    val message: WireMessagePayload,
)
