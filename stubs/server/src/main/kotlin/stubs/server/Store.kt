// Stand-in for the app's backend: the in-memory store with the rules of every endpoint, and the live fan-out.
package stubs.server

import io.ktor.http.HttpStatusCode
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.encodeToString

/** Ends a request with [status] and `{"error": message}`. */
internal class ApiException(val status: HttpStatusCode, message: String) : RuntimeException(message)

internal fun badRequest(message: String): Nothing = throw ApiException(HttpStatusCode.BadRequest, message)
internal fun unauthorized(): Nothing = throw ApiException(HttpStatusCode.Unauthorized, "missing or unknown token")
private fun forbidden(message: String): Nothing = throw ApiException(HttpStatusCode.Forbidden, message)
private fun notFound(message: String): Nothing = throw ApiException(HttpStatusCode.NotFound, message)

/** Fixed-width ISO-8601 UTC instants (millisecond precision), so string order equals time order. */
private val ISO = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

internal fun parseInstant(text: String): Instant =
    runCatching { Instant.parse(text) }.recoverCatching { OffsetDateTime.parse(text).toInstant() }
        .getOrElse { badRequest("not an ISO-8601 instant: $text") }

/**
 * All state of the stand-in, guarded by one lock. Each public function is one request's work: it checks
 * access, changes the state, queues the live frames for the users it concerns, and returns the response body.
 */
internal class Store(private val hub: LiveHub) {
    private class CircleRec(val id: String, val name: String, val icon: String?) {
        val members = LinkedHashSet<String>()
        val codes = ArrayList<JoinCodeDto>()
    }

    /** [peers] = the two users of a direct conversation (empty for a circle). */
    private class MessageRec(
        val conversationKey: String,
        val circleId: String?,
        val peers: Set<String>,
        var wire: WireMessage,
        val createdAt: Instant,
    )

    private class Conversation {
        val messages = ArrayList<MessageRec>()
        var messageSeq = 0L
        val artifacts = ArrayList<ArtifactDto>()
    }

    private class LocationRec(val lat: Double, val lng: Double, val updatedAt: String)

    private val lock = Any()
    private val random = SecureRandom()
    private var lastMillis = 0L

    private val users = LinkedHashMap<String, UserDto>()
    private val userIdsByName = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val circles = LinkedHashMap<String, CircleRec>()
    private val circleIdsByCode = HashMap<String, String>()
    private val conversations = HashMap<String, Conversation>()
    private val messages = HashMap<String, MessageRec>()
    private val events = LinkedHashMap<String, EventDto>()
    private val locations = HashMap<String, LocationRec>()
    private val sharing = HashMap<String, LinkedHashSet<String>>() // owner -> users the owner shares with
    private val fcmTokens = HashMap<String, LinkedHashMap<String, FcmTokenDto>>() // user -> deviceId -> token
    private val keyPackages = LinkedHashMap<Pair<String, String>, KeyPackageDto>() // (user, device) -> newest

    fun reset() {
        synchronized(lock) {
            users.clear(); userIdsByName.clear(); tokens.clear(); circles.clear(); circleIdsByCode.clear()
            conversations.clear(); messages.clear(); events.clear(); locations.clear(); sharing.clear()
            fcmTokens.clear(); keyPackages.clear()
        }
        hub.closeAll()
    }

    // ---------------- helpers ----------------

    private fun <T> locked(block: () -> T): T = synchronized(lock, block)

    private fun newId() = UUID.randomUUID().toString()

    /** Strictly increasing across the whole store, so `before` paging never loses a message. */
    private fun nowInstant(): Instant {
        lastMillis = maxOf(System.currentTimeMillis(), lastMillis + 1)
        return Instant.ofEpochMilli(lastMillis)
    }

    private fun now(): String = ISO.format(nowInstant())

    private inline fun <reified T> push(to: Collection<String>, frame: T, locationOnly: Boolean = false) =
        hub.send(to, StubJson.encodeToString(frame), locationOnly)

    private fun userOf(id: String): UserDto = users[id] ?: notFound("user not found")

    private fun circleOf(id: String): CircleRec = circles[id] ?: notFound("circle not found")

    private fun memberCircle(me: String, circleId: String): CircleRec =
        circleOf(circleId).also { if (me !in it.members) forbidden("not a member of this circle") }

    private fun CircleRec.dto() = CircleDto(id, name, codes.firstOrNull()?.code, members.size, members.toList(), icon)

    /** The value as sent (opaque payloads are not trimmed); 400 when absent or blank. */
    private fun String?.required(field: String): String = this?.takeIf { it.isNotBlank() } ?: badRequest("$field is required")

    private fun String?.blankToNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    // ---------------- auth and users ----------------

    /** Signs [username] in, creating the user on first use; returns a fresh bearer token. */
    fun signIn(username: String): String = locked {
        val name = username.required("user").trim()
        if (name.length > 64) badRequest("user name too long")
        val id = userIdsByName.getOrPut(name) {
            newId().also { users[it] = UserDto(it, name, email = "$name@example.com", googleId = "stub-$it") }
        }
        val bytes = ByteArray(24).also(random::nextBytes)
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).also { tokens[it] = id }
    }

    fun userForToken(token: String?): UserDto? = locked { token?.let(tokens::get)?.let(users::get) }

    fun user(id: String): UserDto = locked { userOf(id) }

    // ---------------- circles ----------------

    fun myCircles(me: String): List<CircleDto> = locked { circles.values.filter { me in it.members }.map { it.dto() } }

    fun createCircle(me: String, body: CreateCircleBody): CircleDto = locked {
        val circle = CircleRec(newId(), body.name.required("name").trim(), body.icon.blankToNull())
        circle.members += me
        circles[circle.id] = circle
        addJoinCode(circle)
        circle.dto().also { push(circle.members, CircleFrame(action = "create", circle = it)) }
    }

    private fun addJoinCode(circle: CircleRec): JoinCodeDto {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do {
            code = String(CharArray(6) { alphabet[random.nextInt(alphabet.length)] })
        } while (code in circleIdsByCode)
        circleIdsByCode[code] = circle.id
        return JoinCodeDto(newId(), code, now()).also { circle.codes += it }
    }

    fun joinCircle(me: String, body: JoinCircleBody): CircleDto = locked {
        val code = body.joinCode.required("joinCode").trim().uppercase()
        val circle = circleOf(circleIdsByCode[code] ?: notFound("unknown join code"))
        val joined = circle.members.add(me)
        circle.dto().also { if (joined) push(circle.members, CircleFrame(action = "update", circle = it)) }
    }

    fun joinCodes(me: String, circleId: String): List<JoinCodeDto> = locked { memberCircle(me, circleId).codes.toList() }

    fun createJoinCode(me: String, circleId: String): JoinCodeDto = locked { addJoinCode(memberCircle(me, circleId)) }

    fun leaveCircle(me: String, circleId: String) = locked {
        val circle = memberCircle(me, circleId)
        circle.members -= me
        push(listOf(me), CircleFrame(action = "delete", circle = circle.dto()))
        if (circle.members.isEmpty()) dropCircle(circle)
        else push(circle.members, CircleFrame(action = "update", circle = circle.dto()))
    }

    fun deleteCircle(me: String, circleId: String) = locked {
        val circle = memberCircle(me, circleId)
        push(circle.members, CircleFrame(action = "delete", circle = circle.dto()))
        dropCircle(circle)
    }

    private fun dropCircle(circle: CircleRec) {
        circles -= circle.id
        circle.codes.forEach { circleIdsByCode -= it.code }
        conversations -= "circle:${circle.id}"
        messages.values.removeIf { it.circleId == circle.id }
        events.values.removeIf { it.circleId == circle.id }
    }

    // ---------------- messages ----------------

    private fun directKey(a: String, b: String) = "direct:" + listOf(a, b).sorted().joinToString(":")

    private fun page(key: String, limit: Int, before: Instant?): List<WireMessage> =
        conversations[key]?.messages.orEmpty()
            .filter { before == null || it.createdAt < before }
            .takeLast(limit)
            .map { it.wire }

    fun circleMessages(me: String, circleId: String, limit: Int, before: Instant?): List<WireMessage> = locked {
        memberCircle(me, circleId)
        page("circle:$circleId", limit, before)
    }

    fun directMessages(me: String, otherId: String, limit: Int, before: Instant?): List<WireMessage> = locked {
        userOf(otherId)
        page(directKey(me, otherId), limit, before)
    }

    fun postCircleMessage(me: String, circleId: String, body: MessageBody): WireMessage = locked {
        memberCircle(me, circleId)
        append(me, "circle:$circleId", circleId, emptySet(), body).also { broadcast(it, "create") }.wire
    }

    fun postDirectMessage(me: String, otherId: String, body: MessageBody): WireMessage = locked {
        if (otherId == me) badRequest("cannot message yourself")
        userOf(otherId)
        append(me, directKey(me, otherId), null, setOf(me, otherId), body).also { broadcast(it, "create") }.wire
    }

    private fun append(me: String, key: String, circleId: String?, peers: Set<String>, body: MessageBody): MessageRec {
        val sender = userOf(me)
        val conversation = conversations.getOrPut(key) { Conversation() }
        val createdAt = nowInstant()
        val wire = WireMessage(
            id = newId(),
            senderId = sender.id,
            senderUsername = sender.username,
            mlsCiphertext = body.mlsCiphertext.required("mlsCiphertext"),
            mlsEpoch = body.mlsEpoch,
            mlsWireFormat = body.mlsWireFormat.blankToNull() ?: "mls-private-message-v1",
            mlsCommit = body.mlsCommit,
            mlsWelcome = body.mlsWelcome,
            payloadVersion = body.payloadVersion,
            clientMessageId = body.clientMessageId,
            conversationSeq = ++conversation.messageSeq,
            createdAt = ISO.format(createdAt),
        )
        return MessageRec(key, circleId, peers, wire, createdAt).also {
            conversation.messages += it
            messages[wire.id] = it
        }
    }

    /** Circle messages go to all members; a direct one to both peers, each seeing the other as conversationId. */
    private fun broadcast(message: MessageRec, action: String) {
        if (message.circleId != null) {
            val members = circles[message.circleId]?.members.orEmpty()
            push(members, MessageFrame(action = action, conversationType = "circle", conversationId = message.circleId, message = message.wire))
        } else {
            for (peer in message.peers) {
                val other = message.peers.first { it != peer }
                push(listOf(peer), MessageFrame(action = action, conversationType = "direct", conversationId = other, message = message.wire))
            }
        }
    }

    private fun visibleMessage(me: String, messageId: String): MessageRec {
        val message = messages[messageId] ?: notFound("message not found")
        if (message.circleId != null) memberCircle(me, message.circleId)
        else if (me !in message.peers) forbidden("not part of this conversation")
        return message
    }

    private fun ownMessage(me: String, messageId: String): MessageRec =
        visibleMessage(me, messageId).also { if (it.wire.senderId != me) forbidden("not your message") }

    fun editMessage(me: String, messageId: String, body: MessageBody): WireMessage = locked {
        val message = ownMessage(me, messageId)
        if (message.wire.mlsCiphertext.isEmpty()) throw ApiException(HttpStatusCode.Conflict, "message was deleted")
        message.wire = message.wire.copy(
            mlsCiphertext = body.mlsCiphertext.required("mlsCiphertext"),
            mlsEpoch = body.mlsEpoch,
            mlsWireFormat = body.mlsWireFormat.blankToNull() ?: message.wire.mlsWireFormat,
            mlsCommit = body.mlsCommit,
            mlsWelcome = body.mlsWelcome,
            payloadVersion = body.payloadVersion,
            clientMessageId = body.clientMessageId,
            updatedAt = now(),
        )
        broadcast(message, "update")
        message.wire
    }

    /** Leaves a tombstone in place (same id, createdAt and conversationSeq); deleting twice is a no-op. */
    fun deleteMessage(me: String, messageId: String): WireMessage = locked {
        val message = ownMessage(me, messageId)
        if (message.wire.mlsCiphertext.isNotEmpty()) {
            message.wire = message.wire.copy(
                content = null, mlsCiphertext = "", mlsEpoch = 0, mlsCommit = null, mlsWelcome = null,
                clientMessageId = null, updatedAt = now(),
            )
            broadcast(message, "delete")
        }
        message.wire
    }

    fun notificationEnvelope(me: String, messageId: String): NotificationEnvelope = locked {
        val message = visibleMessage(me, messageId)
        val wire = message.wire
        val (type, conversationId, title) =
            if (message.circleId != null) Triple("circle", message.circleId, circles[message.circleId]?.name)
            else message.peers.first { it != me }.let { Triple("direct", it, users[it]?.username) }
        NotificationEnvelope(
            messageId = wire.id,
            encryptedBlob = wire.mlsCiphertext,
            encryptionHint = "mls",
            payloadVersion = wire.payloadVersion,
            mlsEpoch = wire.mlsEpoch,
            mlsWireFormat = wire.mlsWireFormat,
            createdAt = wire.createdAt,
            senderUsername = wire.senderUsername,
            senderAvatarUrl = users[wire.senderId]?.avatarUrl,
            conversationType = type,
            conversationId = conversationId,
            conversationTitle = title,
        )
    }

    // ---------------- events ----------------

    private fun visibleEvent(me: String, eventId: String): EventDto =
        (events[eventId] ?: notFound("event not found")).also { memberCircle(me, it.circleId) }

    private fun ownEvent(me: String, eventId: String): EventDto =
        visibleEvent(me, eventId).also { if (it.creatorId != me) forbidden("only the creator may change this event") }

    private fun pushEvent(action: String, event: EventDto) =
        push(circles[event.circleId]?.members.orEmpty(), EventFrame(action = action, circleId = event.circleId, event = event))

    fun events(me: String, circleId: String?): List<EventDto> = locked {
        val id = circleId.required("circleId")
        memberCircle(me, id)
        events.values.filter { it.circleId == id }
    }

    fun event(me: String, eventId: String): EventDto = locked { visibleEvent(me, eventId) }

    /** The creator starts as an attendee. */
    fun createEvent(me: String, body: EventBody): EventDto = locked {
        val circle = memberCircle(me, body.circleId.required("circleId"))
        val event = EventDto(
            id = newId(), circleId = circle.id, creatorId = me, title = body.title.required("title").trim(),
            description = body.description.blankToNull(), location = body.location.blankToNull(),
            date = body.startAt.blankToNull(), attendees = listOf(me), nonAttendees = emptyList(),
        )
        events[event.id] = event
        event.also { pushEvent("create", it) }
    }

    /** Replaces title, description, location and date with what was sent (absent = cleared). */
    fun updateEvent(me: String, eventId: String, body: EventBody): EventDto = locked {
        val event = ownEvent(me, eventId).copy(
            title = body.title.required("title").trim(), description = body.description.blankToNull(),
            location = body.location.blankToNull(), date = body.startAt.blankToNull(),
        )
        events[event.id] = event
        event.also { pushEvent("update", it) }
    }

    fun deleteEvent(me: String, eventId: String) = locked {
        val event = ownEvent(me, eventId)
        events -= event.id
        pushEvent("delete", event)
    }

    /** join/decline put the caller in one list and take them out of the other; leave/undecline only remove. */
    fun attendance(me: String, eventId: String, action: String): EventDto = locked {
        val event = visibleEvent(me, eventId)
        val updated = when (action) {
            "join" -> event.copy(attendees = event.attendees - me + me, nonAttendees = event.nonAttendees - me)
            "leave" -> event.copy(attendees = event.attendees - me)
            "decline" -> event.copy(attendees = event.attendees - me, nonAttendees = event.nonAttendees - me + me)
            "undecline" -> event.copy(nonAttendees = event.nonAttendees - me)
            else -> notFound("unknown action")
        }
        if (updated != event) {
            events[event.id] = updated
            pushEvent("update", updated)
        }
        updated
    }

    // ---------------- location ----------------

    private fun locationDto(userId: String, rec: LocationRec): UserLocationDto {
        val user = userOf(userId)
        return UserLocationDto(userId, user.username, user.avatarUrl, rec.lat, rec.lng, rec.updatedAt)
    }

    /** Sends my last location to those of [viewers] whose sockets subscribed to locations. */
    private fun pushLocation(me: String, viewers: Collection<String>) {
        val rec = locations[me] ?: return
        push(viewers, LocationFrame(userId = me, lat = rec.lat, lng = rec.lng, updatedAt = rec.updatedAt), locationOnly = true)
    }

    fun updateLocation(me: String, body: LocationBody): UserLocationDto = locked {
        val lat = body.lat ?: badRequest("lat is required")
        val lng = body.lng ?: badRequest("lng is required")
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) badRequest("lat/lng out of range")
        val rec = LocationRec(lat, lng, now())
        locations[me] = rec
        pushLocation(me, sharing[me].orEmpty())
        locationDto(me, rec)
    }

    /** Last locations of the users who share with me. */
    fun visibleLocations(me: String): List<UserLocationDto> = locked {
        sharing.filterValues { me in it }.keys.mapNotNull { owner -> locations[owner]?.let { locationDto(owner, it) } }
    }

    fun sharing(me: String): SharingDto = locked { SharingDto(sharing[me].orEmpty().toList()) }

    /** Replaces the list; unknown ids and my own are dropped. Newly added viewers get my last location. */
    fun replaceSharing(me: String, body: SharingBody): SharingDto = locked {
        val ids = body.userIds ?: badRequest("userIds is required")
        val old = sharing[me].orEmpty()
        val new = ids.filter { it != me && it in users }.toCollection(LinkedHashSet())
        sharing[me] = new
        pushLocation(me, new - old)
        SharingDto(new.toList())
    }

    fun addSharing(me: String, body: AddSharingBody): SharingDto = locked {
        val id = body.userId.required("userId")
        if (id == me) badRequest("cannot share with yourself")
        userOf(id)
        val set = sharing.getOrPut(me) { LinkedHashSet() }
        if (set.add(id)) pushLocation(me, listOf(id))
        SharingDto(set.toList())
    }

    /** Everyone in my circles but me, marked when I share with them. */
    fun shareableUsers(me: String): List<ShareableUserDto> = locked {
        val mine = sharing[me].orEmpty()
        circles.values.filter { me in it.members }.flatMap { it.members }.distinct().filter { it != me }
            .mapNotNull(users::get)
            .map { ShareableUserDto(it.id, it.username, it.avatarUrl, shared = it.id in mine) }
    }

    // ---------------- push tokens ----------------

    /** One token per (user, device); a token registered again moves to the latest user/device. */
    fun registerFcmToken(me: String, body: FcmTokenBody): FcmTokenDto = locked {
        val token = (body.token.blankToNull() ?: body.fcmToken).required("token")
        val deviceId = (body.deviceId.blankToNull() ?: body.installationId).required("deviceId")
        fcmTokens.values.forEach { devices -> devices.values.removeIf { it.token == token } }
        FcmTokenDto(token, body.platform.blankToNull() ?: "android", deviceId, now())
            .also { fcmTokens.getOrPut(me) { LinkedHashMap() }[deviceId] = it }
    }

    /** The tokens stored for [userId] (for tests: what `POST /fcm-tokens` kept). */
    fun fcmTokens(userId: String): List<FcmTokenDto> = locked { fcmTokens[userId].orEmpty().values.toList() }

    // ---------------- MLS delivery ----------------

    /** Keeps the newest key package per (user, device); each registration gets a new id. */
    fun registerKeyPackage(me: String, body: KeyPackageBody): KeyPackageDto = locked {
        val deviceId = body.deviceId.required("deviceId")
        KeyPackageDto(
            id = newId(), userId = me, deviceId = deviceId, keyPackage = body.keyPackage.required("keyPackage"),
            ciphersuite = body.ciphersuite ?: "", credentialFingerprint = body.credentialFingerprint,
            expiresAt = body.expiresAt, updatedAt = now(),
        ).also { keyPackages[me to deviceId] = it }
    }

    /** Newest first, one per device. */
    fun keyPackages(userId: String, deviceId: String?, limit: Int?): List<KeyPackageDto> = locked {
        userOf(userId)
        keyPackages.values.filter { it.userId == userId && (deviceId == null || it.deviceId == deviceId) }
            .sortedByDescending { it.updatedAt }
            .take(limit ?: Int.MAX_VALUE)
    }

    private fun artifactConversation(me: String, type: String, id: String): Pair<CircleRec, Conversation> {
        if (type != "circle") badRequest("unsupported conversation type: $type")
        val circle = memberCircle(me, id)
        return circle to conversations.getOrPut("circle:$id") { Conversation() }
    }

    fun publishArtifact(me: String, type: String, id: String, body: ArtifactBody): ArtifactDto = locked {
        val (circle, conversation) = artifactConversation(me, type, id)
        val artifactType = body.artifactType.required("artifactType")
        val artifact = ArtifactDto(
            id = newId(), conversationType = type, conversationId = id, senderId = me,
            mlsGroupId = body.mlsGroupId.blankToNull() ?: "$type:$id", artifactType = artifactType,
            artifact = body.artifact.required("artifact"), mlsEpoch = body.mlsEpoch ?: badRequest("mlsEpoch is required"),
            wireFormat = body.wireFormat.blankToNull() ?: "mls-$artifactType-v1",
            senderClientMessageId = body.senderClientMessageId,
            sequence = (conversation.artifacts.lastOrNull()?.sequence ?: 0) + 1, createdAt = now(),
        )
        conversation.artifacts += artifact
        artifact.also { push(circle.members, ArtifactFrame(artifact = it)) }
    }

    fun artifacts(me: String, type: String, id: String, afterSequence: Long?, limit: Int?): List<ArtifactDto> = locked {
        artifactConversation(me, type, id).second.artifacts
            .filter { afterSequence == null || it.sequence > afterSequence }
            .take(limit ?: Int.MAX_VALUE)
    }
}
