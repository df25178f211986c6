// Stand-in for the app's backend: JSON shapes of the wire contract.
package stubs.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Encodes defaults (so `kind`, empty lists and nulls are always present) and ignores unknown keys. */
internal val StubJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = true
}

// ---- responses ----

@Serializable
data class UserDto(
    val id: String,
    val username: String,
    val email: String? = null,
    val googleId: String? = null,
    val avatarUrl: String? = null,
)

@Serializable
data class CircleDto(
    val id: String,
    val name: String,
    val joinCode: String?,
    val memberCount: Int,
    val memberIds: List<String>,
    val icon: String?,
)

@Serializable
data class JoinCodeDto(val id: String, val code: String, val createdAt: String)

@Serializable
data class EventDto(
    val id: String,
    val circleId: String,
    val creatorId: String,
    val title: String,
    val description: String?,
    val location: String?,
    val date: String?,
    val bannerImage: String? = null,
    val attendees: List<String>,
    val nonAttendees: List<String>,
)

@Serializable
data class WireMessage(
    val id: String,
    val senderId: String,
    val senderUsername: String,
    val content: String? = null,
    val mlsCiphertext: String,
    val mlsEpoch: Long,
    val mlsWireFormat: String,
    val mlsCommit: String?,
    val mlsWelcome: String?,
    val payloadVersion: Int,
    val clientMessageId: String?,
    val conversationSeq: Long,
    val createdAt: String,
    val updatedAt: String? = null,
)

@Serializable
data class NotificationEnvelope(
    val messageId: String,
    val encryptedBlob: String,
    val encryptionHint: String,
    val payloadVersion: Int,
    val mlsEpoch: Long,
    val mlsWireFormat: String,
    val createdAt: String,
    val senderUsername: String?,
    val senderAvatarUrl: String?,
    val conversationType: String,
    val conversationId: String,
    val conversationTitle: String?,
)

@Serializable
data class ShareableUserDto(val id: String, val username: String, val avatarUrl: String?, val shared: Boolean)

@Serializable
data class UserLocationDto(
    val userId: String,
    val username: String,
    val avatarUrl: String?,
    val lat: Double,
    val lng: Double,
    val updatedAt: String,
)

@Serializable
data class SharingDto(val sharedWith: List<String>)

@Serializable
data class FcmTokenDto(val token: String, val platform: String, val deviceId: String, val updatedAt: String)

@Serializable
data class KeyPackageDto(
    val id: String,
    val userId: String,
    val deviceId: String,
    val keyPackage: String,
    val ciphersuite: String,
    val credentialFingerprint: String?,
    val expiresAt: String?,
    val updatedAt: String,
)

@Serializable
data class ArtifactDto(
    val id: String,
    val conversationType: String,
    val conversationId: String,
    val senderId: String,
    val mlsGroupId: String,
    val artifactType: String,
    val artifact: String,
    val mlsEpoch: Long,
    val wireFormat: String,
    val senderClientMessageId: String?,
    val sequence: Long,
    val createdAt: String,
)

@Serializable
data class ErrorDto(val error: String)

// ---- request bodies: every field optional here, checked in Store (400 when a required one is missing) ----

@Serializable
data class CreateCircleBody(val name: String? = null, val icon: String? = null)

@Serializable
data class JoinCircleBody(val joinCode: String? = null)

@Serializable
data class MessageBody(
    val mlsCiphertext: String? = null,
    val mlsEpoch: Long = 0,
    val mlsWireFormat: String? = null,
    val mlsCommit: String? = null,
    val mlsWelcome: String? = null,
    val payloadVersion: Int = 2,
    val clientMessageId: String? = null,
)

@Serializable
data class EventBody(
    val circleId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val location: String? = null,
    val startAt: String? = null,
)

@Serializable
data class LocationBody(val lat: Double? = null, val lng: Double? = null)

@Serializable
data class SharingBody(val userIds: List<String>? = null)

@Serializable
data class AddSharingBody(val userId: String? = null)

/** Both name sets the app has used: `{token, platform, deviceId}` and `{fcmToken, platform, installationId}`. */
@Serializable
data class FcmTokenBody(
    val token: String? = null,
    val fcmToken: String? = null,
    val platform: String? = null,
    val deviceId: String? = null,
    val installationId: String? = null,
)

@Serializable
data class KeyPackageBody(
    val deviceId: String? = null,
    val keyPackage: String? = null,
    val ciphersuite: String? = null,
    val credentialFingerprint: String? = null,
    val expiresAt: String? = null,
)

@Serializable
data class ArtifactBody(
    val mlsGroupId: String? = null,
    val artifactType: String? = null,
    val artifact: String? = null,
    val mlsEpoch: Long? = null,
    val wireFormat: String? = null,
    val senderClientMessageId: String? = null,
)

/** Client -> server websocket command. */
@Serializable
data class LiveCommand(val type: String? = null)

// ---- live frames (server -> client); built with named arguments, `kind` is always encoded ----

@Serializable
data class MessageFrame(
    val kind: String = "message",
    val action: String,
    val conversationType: String,
    val conversationId: String,
    val message: WireMessage,
)

@Serializable
data class CircleFrame(val kind: String = "circle", val action: String, val circle: CircleDto)

@Serializable
data class EventFrame(val kind: String = "event", val action: String, val circleId: String, val event: EventDto)

@Serializable
data class ArtifactFrame(val kind: String = "mlsArtifact", val action: String = "create", val artifact: ArtifactDto)

@Serializable
data class LocationFrame(
    val kind: String = "location",
    val action: String = "update",
    val userId: String,
    val lat: Double,
    val lng: Double,
    val updatedAt: String,
)
