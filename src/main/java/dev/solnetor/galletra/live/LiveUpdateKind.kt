/*
 * Enumerates live-update kinds; each SerialName must equal the kind string that LiveUpdateParser
 * switches on.
 */
package dev.solnetor.galletra.live

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LiveUpdateKind {
    @SerialName("message")
    MESSAGE,

    @SerialName("circle")
    CIRCLE,

    @SerialName("event")
    EVENT,

    @SerialName("mlsArtifact")
    MLS_ARTIFACT,

    @SerialName("location")
    LOCATION,
}
