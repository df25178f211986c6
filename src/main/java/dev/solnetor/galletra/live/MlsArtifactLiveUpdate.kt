package dev.solnetor.galletra.live

import kotlinx.serialization.Serializable

/** [LiveUpdate] carrying an MLS artifact payload. */
@Serializable
data class MlsArtifactLiveUpdate(
    override val kind: LiveUpdateKind,
    override val action: String,
    val artifact: MlsArtifactLivePayload,
) : LiveUpdate
