/*
 * Keeps the MLS group state for each conversation and wraps each MlsCoreOps call with loading and
 * storing that state. Each operation reads a serialized snapshot from MlsStateStore, first moving
 * any old settings-based keys across. It passes the snapshot and the platform's snapshot secret to
 * the core, then writes the resulting snapshot back. Joining uses key packages:
 * generateKeyPackagePayload stores a protected join session, and a later Welcome is tried against
 * every stored session until one joins. Settings also holds the logged-in user JSON,
 * readable-since timestamps and welcomed-device lists, while two in-memory caches keep sent and
 * decrypted plaintexts.
 */
package dev.solnetor.galletra.crypto

import com.russhwolf.settings.Settings
import dev.solnetor.galletra.persistence.MlsStateStore
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** MLS cryptography engine backed by [MlsCoreOps] and a platform bridge. */
class MlsCryptoEngine internal constructor(
    private val core: MlsCoreOps,
    private val platform: MlsPlatformBridge,
) {
    /**
     * Identity built by core.initIdentity, reused by ensureIdentity only while cachedUserId equals
     * the user currently resolved from settings.
     */
    private var cachedIdentity: MlsCoreOps.Identity? = null
    private var cachedUserId: String? = null
    /**
     * Ignores unknown keys, so the stored user JSON may carry many fields besides the id that
     * StoredUser reads.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Plaintexts of messages this instance encrypted, keyed "conversationId_clientMessageId"; held
     * in memory only, so they are gone once the engine is discarded.
     */
    private val sentMessageCache = MemoryLruCache(MAX_MEMORY_CACHE_ENTRIES)
    private val decryptedMessageCache = MemoryLruCache(MAX_MEMORY_CACHE_ENTRIES)

    /**
     * Gets or creates the conversation snapshot, encrypts, refreshes the stored snapshot and
     * caches the plaintext. Unlike the other operations, any failure ends in an
     * IllegalStateException wrapping the cause instead of a null, so a caller cannot send without
     * MLS. This includes the throw from ensureSerializedSnapshot for an established conversation
     * with no valid snapshot.
     */
    fun encryptApplicationMessage(
        conversationId: String,
        plaintext: String,
    ): MlsOutboundMessage {
        return runCatching {
            // The id is made before encryption so the same value keys the sent cache and travels
            // in the outbound message.
            val clientMessageId = randomUuid()
            val settings = settings()
            val snapshot = ensureSerializedSnapshot(conversationId, settings)
            val encrypted = core.encryptMessage(
                serializedSnapshot = snapshot,
                plaintext = plaintext,
                snapshotSecretB64 = platform.snapshotSecretB64(),
            )
            // Passes the snapshot string that went into encryptMessage to core.exportSnapshot and
            // stores the result; a failure here is only debug-logged and does not fail the send.
            refreshStoredSnapshot(conversationId, snapshot)
            cacheSentMessage(conversationId, clientMessageId, plaintext)
            MlsOutboundMessage(
                ciphertext = encrypted.ciphertext,
                epoch = encrypted.epoch,
                wireFormat = encrypted.wireFormat,
                commit = encrypted.commit,
                welcome = encrypted.welcome,
                clientMessageId = clientMessageId,
            )
        }.getOrElse { error ->
            platform.logWarn("MLS encrypt failed for $conversationId", error)
            throw IllegalStateException(
                "MLS encryption unavailable for $conversationId; refusing to send non-MLS fallback",
                error,
            )
        }
    }

    /**
     * Blank ciphertext returns null without touching storage. Decryption needs an existing valid
     * snapshot and never creates a group; any failure returns null after possibly clearing a
     * corrupt snapshot.
     */
    fun decryptApplicationMessage(
        conversationId: String,
        ciphertext: String,
    ): String? {
        if (ciphertext.isBlank()) return null
        return runCatching {
            val settings = settings()
            // A snapshot the core rejects is treated the same as a missing one.
            val snapshot = readSnapshot(conversationId, settings)?.takeIf(::isSnapshotValid)
            if (snapshot == null) {
                platform.logWarn("MLS decrypt skipped for $conversationId: no valid snapshot")
                return@runCatching null
            }
            val plaintext = core.decryptMessage(
                serializedSnapshot = snapshot,
                ciphertext = ciphertext,
                snapshotSecretB64 = platform.snapshotSecretB64(),
            )
            refreshStoredSnapshot(conversationId, snapshot)
            plaintext
        }.getOrElse { error ->
            maybeInvalidateConversationState(conversationId, error)
            platform.logWarn("MLS decrypt failed for $conversationId", error)
            null
        }
    }

    /**
     * Same path as decryptApplicationMessage, but the plaintext is also cached under messageId so
     * lookupDecryptedMessage can return it later without decrypting again.
     */
    fun decryptNotificationEnvelope(
        conversationId: String,
        messageId: String,
        encryptedBlob: String,
    ): String? {
        if (encryptedBlob.isBlank()) return null
        return runCatching {
            val settings = settings()
            val snapshot = readSnapshot(conversationId, settings)?.takeIf(::isSnapshotValid)
            if (snapshot == null) {
                platform.logWarn("MLS notification decrypt skipped for $conversationId/$messageId: no valid snapshot")
                return@runCatching null
            }
            val plaintext = core.decryptMessage(
                serializedSnapshot = snapshot,
                ciphertext = encryptedBlob,
                snapshotSecretB64 = platform.snapshotSecretB64(),
            )
            refreshStoredSnapshot(conversationId, snapshot)
            // Cached only after a successful decrypt; failures leave the cache untouched.
            cacheDecryptedMessage(conversationId, messageId, plaintext)
            plaintext
        }.getOrElse { error ->
            maybeInvalidateConversationState(conversationId, error)
            platform.logWarn("MLS notification decrypt failed for $conversationId/$messageId", error)
            null
        }
    }

    /**
     * Persists the join session state before returning the payload, so a Welcome answering this
     * key package can later find the session. Returns null on any failure.
     */
    fun generateKeyPackagePayload(): MlsKeyPackagePayload? {
        return runCatching {
            val settings = settings()
            val identity = ensureIdentity(settings)
            val result = core.generateKeyPackage(identity)
            // The state is protected by the platform before storage; each session id returned by
            // upsertJoinSession is removed from the core.
            persistJoinSessionState(settings, result.joinSessionId, result.joinSessionState)
            MlsKeyPackagePayload(
                deviceId = platform.deviceId,
                keyPackage = result.keyPackage,
                ciphersuite = result.ciphersuite,
                credentialFingerprint = result.credentialFingerprint,
                joinSessionId = result.joinSessionId,
            )
        }.onFailure { error ->
            platform.logWarn("Failed to generate key package", error)
        }.getOrNull()
    }

    /**
     * Type matching ignores case, so "Commit" goes to applyCommit; unknown types give SKIPPED. Any
     * exception thrown while applying becomes RETRY_LATER.
     */
    fun applyIncomingArtifact(
        conversationId: String,
        artifactType: String,
        artifact: String,
    ): MlsArtifactApplyResult = runCatching {
        when (artifactType.lowercase()) {
            "welcome" -> applyWelcome(conversationId, artifact)
            "commit" -> applyCommit(conversationId, artifact)
            else -> MlsArtifactApplyResult.SKIPPED
        }
    }.getOrElse { error ->
        platform.logWarn("Failed to apply artifact $artifactType for $conversationId", error)
        MlsArtifactApplyResult.RETRY_LATER
    }

    /**
     * Tries every stored join session in turn; the first one whose joinGroup succeeds supplies the
     * new snapshot. No stored sessions gives RETRY_LATER, and no matching session gives SKIPPED.
     */
    private fun applyWelcome(
        conversationId: String,
        welcomeB64: String,
    ): MlsArtifactApplyResult {
        val settings = settings()
        // Read only to decide the replacement log below; the read also runs the legacy migration
        // for this conversation.
        val existing = readSnapshot(conversationId, settings)
        val sessionIds = getAllJoinSessionIds(settings)
        if (sessionIds.isEmpty()) {
            platform.logWarn("No join_session_ids stored – cannot process Welcome for $conversationId")
            return MlsArtifactApplyResult.RETRY_LATER
        }

        val identity = ensureIdentity(settings)
        val secret = platform.snapshotSecretB64()

        for (sessionId in sessionIds) {
            // A failed restore is only logged, and createJoinSnapshot is still attempted for this
            // session.
            if (!restoreJoinSessionIfNeeded(settings, sessionId)) {
                platform.logDebug("Join session restore unavailable for $sessionId on $conversationId")
            }
            // If createJoinSnapshot throws, the session is restored and the call retried once.
            // When the restore returns false or the retry also throws, the loop moves on to the
            // next session.
            val joinSnapshot = runCatching {
                core.createJoinSnapshot(conversationId, identity, sessionId, secret)
            }.getOrElse { error ->
                if (!restoreJoinSessionIfNeeded(settings, sessionId)) {
                    platform.logDebug("createJoinSnapshot failed for session $sessionId: ${error.message}")
                    continue
                }
                runCatching {
                    core.createJoinSnapshot(conversationId, identity, sessionId, secret)
                }.getOrElse { restoredError ->
                    platform.logDebug(
                        "createJoinSnapshot still failed for restored session $sessionId: ${restoredError.message}",
                    )
                    continue
                }
            }

            // A joinGroup failure is taken to mean the Welcome was made for another session, so
            // the next one is tried.
            val joined = runCatching {
                core.joinGroup(welcomeB64, joinSnapshot, secret)
            }.getOrElse {
                platform.logDebug("Welcome not for session $sessionId on $conversationId")
                continue
            }

            if (!existing.isNullOrBlank() && isSnapshotValid(existing)) {
                platform.logDebug("Replacing existing snapshot after re-join on $conversationId")
            }
            // Snapshot and bootstrapped flag are written before the session is removed. Removal
            // deletes the stored state and the core session, so that session cannot be used for a
            // later Welcome.
            writeSnapshot(conversationId, joined)
            setBootstrapped(conversationId, true, settings)
            removeJoinSessionId(settings, sessionId)
            platform.logInfo("Joined MLS group for $conversationId via Welcome (session=$sessionId)")
            return MlsArtifactApplyResult.APPLIED
        }

        platform.logDebug("Welcome not for this device on $conversationId (tried ${sessionIds.size} sessions)")
        return MlsArtifactApplyResult.SKIPPED
    }

    /**
     * Needs a valid local snapshot; without one the commit gets RETRY_LATER, for example when it
     * arrives before the Welcome. Exceptions from core.applyCommit reach applyIncomingArtifact and
     * also become RETRY_LATER.
     */
    private fun applyCommit(
        conversationId: String,
        commitB64: String,
    ): MlsArtifactApplyResult {
        val settings = settings()
        val existing = readSnapshot(conversationId, settings)
        return if (existing == null || !isSnapshotValid(existing)) {
            MlsArtifactApplyResult.RETRY_LATER
        } else {
            val updated = core.applyCommit(
                serializedSnapshot = existing,
                commit = commitB64,
                snapshotSecretB64 = platform.snapshotSecretB64(),
            )
            writeSnapshot(conversationId, updated)
            MlsArtifactApplyResult.APPLIED
        }
    }

    /**
     * For a conversation with no bootstrapped flag and no artifact history this may create the
     * group first. The updated snapshot is stored before the commit and welcome are returned;
     * returns null on any failure.
     */
    fun addGroupMembers(
        conversationId: String,
        keyPackages: List<String>,
    ): MlsAddMembersResult? {
        return runCatching {
            val settings = settings()
            val snapshot = ensureSerializedSnapshot(conversationId, settings)
            val result = core.addMembers(
                serializedSnapshot = snapshot,
                keyPackages = keyPackages,
                snapshotSecretB64 = platform.snapshotSecretB64(),
            )
            writeSnapshot(conversationId, result.updatedSnapshotJson)
            MlsAddMembersResult(
                updatedSnapshotJson = result.updatedSnapshotJson,
                commit = result.commit,
                welcome = result.welcome,
                epoch = result.epoch,
            )
        }.onFailure { error ->
            platform.logWarn("Failed to add group members for $conversationId", error)
        }.getOrNull()
    }

    /**
     * Key format matches lookupSentMessage; a repeated id replaces the earlier plaintext.
     */
    fun cacheSentMessage(
        conversationId: String,
        clientMessageId: String,
        plaintext: String,
    ) {
        sentMessageCache.put("${conversationId}_$clientMessageId", plaintext)
    }

    fun lookupSentMessage(
        conversationId: String,
        clientMessageId: String,
    ): String? {
        // A blank client id returns null without a cache lookup.
        if (clientMessageId.isBlank()) return null
        return sentMessageCache.get("${conversationId}_$clientMessageId")
    }

    /**
     * Uses the same "conversationId_messageId" key that cacheDecryptedMessage writes.
     */
    fun lookupDecryptedMessage(
        conversationId: String,
        messageId: String,
    ): String? = decryptedMessageCache.get("${conversationId}_$messageId")

    fun cacheDecryptedMessage(
        conversationId: String,
        messageId: String,
        plaintext: String,
    ) {
        decryptedMessageCache.put("${conversationId}_$messageId", plaintext)
    }

    /**
     * Any storage error reads as not bootstrapped.
     */
    fun isConversationBootstrapped(conversationKey: String): Boolean {
        return runCatching { isBootstrapped(conversationKey, settings()) }.getOrDefault(false)
    }

    /**
     * True only for a non-blank snapshot that the core also validates; errors give false.
     */
    fun hasUsableConversationSnapshot(conversationKey: String): Boolean {
        return runCatching {
            val snapshot = readSnapshot(conversationKey, settings())
            !snapshot.isNullOrBlank() && isSnapshotValid(snapshot)
        }.getOrDefault(false)
    }

    /**
     * Failures are swallowed; the flag simply stays unset.
     */
    fun markConversationBootstrapped(conversationKey: String) {
        runCatching { setBootstrapped(conversationKey, true, settings()) }
    }

    /**
     * The readable-since mark only moves forward. It is written when createdAt parses and is later
     * than the stored instant, or when nothing parsable is stored. With 10:00Z stored, 09:00Z
     * changes nothing and 11:00Z replaces it. The original string is stored, not the parsed
     * instant.
     */
    fun markConversationReadableSince(conversationKey: String, createdAt: String) {
        if (createdAt.isBlank()) return
        runCatching {
            val settings = settings()
            val storageKey = "${READABLE_SINCE_PREFIX}$conversationKey"
            val existing = settings.getStringOrNull(storageKey)
            val existingInstant = parseInstantOrNull(existing)
            val createdAtInstant = parseInstantOrNull(createdAt)
            if (createdAtInstant != null &&
                (existingInstant == null || createdAtInstant > existingInstant)
            ) {
                settings.putString(storageKey, createdAt)
            }
        }
    }

    /**
     * True only when both timestamps parse and createdAt is strictly earlier; an equal instant, a
     * missing mark or an unparsable value gives false.
     */
    fun shouldHideUndecryptableMessage(
        conversationKey: String,
        createdAt: String,
    ): Boolean {
        return runCatching {
            val readableSince = settings().getStringOrNull("${READABLE_SINCE_PREFIX}$conversationKey")
                ?: return@runCatching false
            val readableSinceInstant = parseInstantOrNull(readableSince) ?: return@runCatching false
            val createdAtInstant = parseInstantOrNull(createdAt) ?: return@runCatching false
            createdAtInstant < readableSinceInstant
        }.getOrDefault(false)
    }

    /**
     * Exact match against each entry of the comma-separated list.
     */
    fun hasWelcomedDevice(conversationKey: String, deviceId: String): Boolean {
        return runCatching {
            val devices = settings().getStringOrNull("${WELCOMED_DEVICES_PREFIX}$conversationKey")
            devices != null && devices.split(",").any { it == deviceId }
        }.getOrDefault(false)
    }

    /**
     * Entries go through a set, blanks are dropped and the result is sorted, so adding "c" to
     * "b,a" stores "a,b,c". Nothing is written if the device was already present.
     */
    fun markDeviceWelcomed(conversationKey: String, deviceId: String) {
        runCatching {
            val settings = settings()
            val key = "${WELCOMED_DEVICES_PREFIX}$conversationKey"
            val existing = settings.getStringOrNull(key)
            val devices = existing?.split(",")?.filter { it.isNotBlank() }?.toMutableSet() ?: mutableSetOf()
            if (devices.add(deviceId)) {
                settings.putString(key, devices.sorted().joinToString(","))
            }
        }
    }

    /**
     * Errors while reading give 0.
     */
    fun getLastArtifactSequence(conversationKey: String): Long {
        return runCatching { getLastArtifactSequenceInternal(conversationKey, settings()) }.getOrDefault(0L)
    }

    fun setLastArtifactSequence(conversationKey: String, sequence: Long) {
        runCatching { setLastArtifactSequenceInternal(conversationKey, sequence, settings()) }
    }

    /**
     * Builds a readable summary without decoding the snapshot; reading still runs the legacy
     * migration. Any error is folded into the returned text.
     */
    fun getConversationDebugInfo(conversationId: String): String {
        return runCatching {
            val settings = settings()
            val snapshot = readSnapshot(conversationId, settings)
            if (snapshot.isNullOrBlank()) {
                return@runCatching "[DEBUG] $conversationId\nSnapshot: ABSENT"
            }

            val snapshotValid = isSnapshotValid(snapshot)
            // Each field is looked up under both camelCase and snake_case names; a missing field
            // prints "?".
            val schemaVersion = extractField(snapshot, "schemaVersion", "schema_version") ?: "?"
            val epoch = extractField(snapshot, "epoch") ?: "?"
            val userId = extractField(snapshot, "userId", "user_id") ?: "?"
            val deviceId = extractField(snapshot, "deviceId", "device_id") ?: "?"
            // Shows the first 16 characters with "..." appended, even when the id is shorter.
            val groupBlobPreview = extractField(snapshot, "groupId", "group_id")?.take(16)?.plus("...") ?: "?"
            val bootstrapped = isBootstrapped(conversationId, settings)
            val artifactSeq = getLastArtifactSequenceInternal(conversationId, settings)

            "[DEBUG] $conversationId\n" +
                "Snapshot: ${if (snapshotValid) "VALID" else "INVALID"}\n" +
                "  schemaVersion=$schemaVersion  epoch=$epoch\n" +
                "  userId=$userId\n" +
                "  deviceId=$deviceId\n" +
                "  groupId=$groupBlobPreview\n" +
                "  bootstrapped=$bootstrapped  artifactSeq=$artifactSeq"
        }.getOrElse { error -> "[DEBUG] $conversationId\nError reading debug info: ${error.message}" }
    }

    /**
     * Returns the value of the first key whose first match is non-blank. Only quoted strings
     * without inner quotes or runs of digits match, and the match may come from anywhere in the
     * text. Example: {"epoch": 7} gives "7" for key "epoch".
     */
    private fun extractField(snapshotJson: String, vararg keys: String): String? {
        for (key in keys) {
            val pattern = Regex("\"$key\"\\s*:\\s*(?:\"([^\"]*)\"|([\\d]+))")
            val match = pattern.find(snapshotJson)
            if (match != null) {
                val value = match.groupValues[1].ifEmpty { match.groupValues[2] }
                if (value.isNotBlank()) return value
            }
        }
        return null
    }

    /**
     * Three cases. A valid stored snapshot is returned as is. With no bootstrapped flag and no
     * artifact history, a new group is created and stored. Otherwise any invalid snapshot is
     * cleared and an exception is thrown, because an established group must come back through
     * artifacts instead of being recreated locally.
     */
    private fun ensureSerializedSnapshot(
        conversationId: String,
        settings: Settings,
    ): String {
        val existing = readSnapshot(conversationId, settings)

        if (!existing.isNullOrBlank() && isSnapshotValid(existing)) {
            return existing
        }

        val isEstablished = isBootstrapped(conversationId, settings)
        // Any sequence above zero counts as history even when the bootstrapped flag was never set.
        val hasArtifactHistory = getLastArtifactSequenceInternal(conversationId, settings) > 0L

        if (!isEstablished && !hasArtifactHistory) {
            if (!existing.isNullOrBlank()) {
                platform.logInfo("Stale snapshot for $conversationId – recreating group")
                // Stale snapshot is cleared before the new group's snapshot is written over it.
                clearSnapshot(conversationId)
            }
            val identity = ensureIdentity(settings)
            val snapshot = core.createGroup(
                conversationId = conversationId,
                identity = identity,
                snapshotSecretB64 = platform.snapshotSecretB64(),
            )
            writeSnapshot(conversationId, snapshot)
            return snapshot
        }

        if (!existing.isNullOrBlank()) {
            platform.logWarn("Invalid snapshot for established $conversationId; waiting for artifact resync")
            clearSnapshot(conversationId)
        } else {
            platform.logWarn("Missing snapshot for established $conversationId; waiting for artifact resync")
        }

        throw IllegalStateException("MLS snapshot missing/invalid for established conversation $conversationId")
    }

    /**
     * Failures are debug-logged only; the caller's result stands even if the stored snapshot stays
     * as it was.
     */
    private fun refreshStoredSnapshot(conversationId: String, currentSnapshot: String) {
        runCatching {
            val updated = core.exportSnapshot(currentSnapshot, platform.snapshotSecretB64())
            writeSnapshot(conversationId, updated)
        }.onFailure { error ->
            platform.logDebug("Could not refresh snapshot for $conversationId: ${error.message}")
        }
    }

    /**
     * A snapshot counts as valid when validateSnapshot returns without throwing.
     */
    private fun isSnapshotValid(serialized: String): Boolean {
        return runCatching { core.validateSnapshot(serialized) }.isSuccess
    }

    /**
     * Only errors whose lowercased message contains one of the two phrases clear the snapshot; for
     * example "SnapshotDecode error" matches. Other failures keep the stored state.
     */
    private fun maybeInvalidateConversationState(conversationId: String, error: Throwable) {
        val message = error.message?.lowercase().orEmpty()
        if (message.contains("snapshot decryption failed") || message.contains("snapshotdecode")) {
            runCatching {
                clearSnapshot(conversationId)
                platform.logWarn("Invalidated local MLS state for $conversationId after decode/FFI failure")
            }
        }
    }

    /**
     * Needs a logged-in user from settings and throws without one; a new identity is built only
     * when the user id differs from the cached one.
     */
    private fun ensureIdentity(settings: Settings): MlsCoreOps.Identity {
        val currentUserId = resolveUserId(settings)
            ?: throw IllegalStateException("No logged-in user available for MLS")
        val cachedIdentity = this.cachedIdentity
        if (cachedIdentity != null && cachedUserId == currentUserId) {
            return cachedIdentity
        }

        val currentDeviceId = platform.deviceId
        val identity = core.initIdentity(currentUserId, currentDeviceId)
        cachedUserId = currentUserId
        this.cachedIdentity = identity
        return identity
    }

    /**
     * Null when the user key is absent or the JSON cannot be decoded into StoredUser.
     */
    private fun resolveUserId(settings: Settings): String? {
        val userJson = settings.getStringOrNull(USER_JSON_KEY) ?: return null
        return runCatching {
            json.decodeFromString<StoredUser>(userJson).id
        }.getOrNull()
    }

    /**
     * Settings are fetched from the platform anew for each operation.
     */
    private fun settings(): Settings = platform.settings()

    @Serializable
    private data class StoredUser(val id: String)

    private fun snapshotKey(conversationId: String): String = "$SNAPSHOT_PREFIX$conversationId"

    /**
     * Null for null, blank or unparsable input, so callers treat bad timestamps like missing ones.
     */
    private fun parseInstantOrNull(value: String?): Instant? {
        if (value.isNullOrBlank()) return null
        return runCatching { Instant.parse(value) }.getOrNull()
    }

    /**
     * Migration runs first, so sessions still held under the old settings keys are included.
     */
    private fun getAllJoinSessionIds(settings: Settings): List<String> {
        migrateLegacyJoinSessions(settings)
        return MlsStateStore.getJoinSessions().map { it.sessionId }
    }

    private fun persistJoinSessionState(settings: Settings, sessionId: String, serializedState: String) {
        migrateLegacyJoinSessions(settings)
        val protectedState = platform.protectJoinSessionState(serializedState)
        MlsStateStore.upsertJoinSession(sessionId, protectedState).forEach(::removeJoinSessionFromCore)
    }

    private fun removeJoinSessionId(settings: Settings, sessionId: String) {
        migrateLegacyJoinSessions(settings)
        removeJoinSessionState(settings, sessionId)
    }

    /**
     * Clears all three places a session lives: the legacy settings key, the store record and the
     * core session.
     */
    private fun removeJoinSessionState(settings: Settings, sessionId: String) {
        settings.remove("$JOIN_SESSION_STATE_PREFIX$sessionId")
        MlsStateStore.deleteJoinSession(sessionId)
        removeJoinSessionFromCore(sessionId)
    }

    /**
     * True only when a stored state exists, the platform can unprotect it and the core restores
     * it. State that cannot be unprotected is deleted for good.
     */
    private fun restoreJoinSessionIfNeeded(settings: Settings, sessionId: String): Boolean {
        migrateLegacyJoinSessions(settings)

        val protectedState = MlsStateStore.getJoinSession(sessionId)?.serializedState ?: return false

        val serializedState = runCatching {
            platform.unprotectJoinSessionState(protectedState)
        }.getOrElse { error ->
            removeJoinSessionState(settings, sessionId)
            platform.logWarn("Dropping unreadable join session state for $sessionId", error)
            return false
        }

        return runCatching {
            core.restoreJoinSession(serializedState)
        }.onFailure { error ->
            platform.logDebug("restoreJoinSession failed for $sessionId: ${error.message}")
        }.isSuccess
    }

    /**
     * Migration runs before the read, so legacy settings values are moved into the store first.
     */
    private fun readSnapshot(conversationId: String, settings: Settings): String? {
        migrateLegacyConversationState(settings, conversationId)
        return MlsStateStore.getSnapshot(conversationId)
    }

    private fun writeSnapshot(conversationId: String, snapshotJson: String) {
        MlsStateStore.setSnapshot(conversationId, snapshotJson)
    }

    /**
     * Clears only the snapshot; the bootstrapped flag and artifact sequence stay, so
     * ensureSerializedSnapshot still treats the conversation as established.
     */
    private fun clearSnapshot(conversationId: String) {
        MlsStateStore.setSnapshot(conversationId, null)
    }

    private fun isBootstrapped(conversationId: String, settings: Settings): Boolean {
        migrateLegacyConversationState(settings, conversationId)
        return MlsStateStore.isBootstrapped(conversationId)
    }

    private fun setBootstrapped(conversationId: String, bootstrapped: Boolean, settings: Settings) {
        migrateLegacyConversationState(settings, conversationId)
        MlsStateStore.setBootstrapped(conversationId, bootstrapped)
    }

    private fun getLastArtifactSequenceInternal(conversationId: String, settings: Settings): Long {
        migrateLegacyConversationState(settings, conversationId)
        return MlsStateStore.getLastArtifactSequence(conversationId)
    }

    private fun setLastArtifactSequenceInternal(conversationId: String, sequence: Long, settings: Settings) {
        migrateLegacyConversationState(settings, conversationId)
        MlsStateStore.setLastArtifactSequence(conversationId, sequence)
    }

    /** Moves per-conversation state from the settings keys into [MlsStateStore] and removes the old keys. */
    private fun migrateLegacyConversationState(settings: Settings, conversationId: String) {
        // A store record means this conversation was already migrated, and settings are not read
        // again.
        if (MlsStateStore.getConversationState(conversationId) != null) return

        val legacySnapshot = settings.getStringOrNull(snapshotKey(conversationId))
        val legacyBootstrapped = settings.getBoolean("$BOOTSTRAPPED_PREFIX$conversationId", false)
        val legacySequence = settings.getLong("$ARTIFACT_SEQ_PREFIX$conversationId", 0L)
        // The store is written only when some legacy value exists, but the three legacy keys are
        // removed in every case.
        if (legacySnapshot != null || legacyBootstrapped || legacySequence > 0L) {
            MlsStateStore.setSnapshot(conversationId, legacySnapshot)
            MlsStateStore.setBootstrapped(conversationId, legacyBootstrapped)
            MlsStateStore.setLastArtifactSequence(conversationId, legacySequence)
        }
        settings.remove(snapshotKey(conversationId))
        settings.remove("$BOOTSTRAPPED_PREFIX$conversationId")
        settings.remove("$ARTIFACT_SEQ_PREFIX$conversationId")
    }

    /**
     * Moves join sessions from the settings keys into [MlsStateStore]; sessions that fail to migrate
     * are kept in the settings keys for a later attempt.
     */
    private fun migrateLegacyJoinSessions(settings: Settings) {
        // Ids come from the comma list plus the single-id key, with duplicates removed.
        val legacyIds = buildList {
            settings.getStringOrNull(JOIN_SESSION_IDS_KEY)
                ?.split(",")
                ?.filter { it.isNotBlank() }
                ?.forEach { add(it) }
            settings.getStringOrNull(JOIN_SESSION_KEY)
                ?.takeIf { it.isNotBlank() }
                ?.let { add(it) }
        }.distinct()

        val retryableLegacyIds = mutableListOf<String>()
        for (sessionId in legacyIds) {
            val state = settings.getStringOrNull("$JOIN_SESSION_STATE_PREFIX$sessionId")
            // An id with no stored state is dropped and is not kept for a retry.
            if (state == null) {
                settings.remove("$JOIN_SESSION_STATE_PREFIX$sessionId")
                continue
            }
            runCatching {
                platform.protectJoinSessionState(state)
            }.onSuccess { protectedState ->
                runCatching {
                    MlsStateStore.upsertJoinSession(sessionId, protectedState).forEach(::removeJoinSessionFromCore)
                }.onSuccess {
                    settings.remove("$JOIN_SESSION_STATE_PREFIX$sessionId")
                }.onFailure { error ->
                    platform.logWarn("Failed to persist migrated join session $sessionId", error)
                    retryableLegacyIds.add(sessionId)
                }
            }.onFailure { error ->
                platform.logWarn("Failed to protect migrated join session $sessionId", error)
                retryableLegacyIds.add(sessionId)
            }
        }

        // When every id migrated, both legacy keys are removed. Otherwise only the failed ids are
        // written back, and the last becomes the single-id key: with a,b,c where b fails, both
        // keys become "b".
        if (retryableLegacyIds.isEmpty()) {
            settings.remove(JOIN_SESSION_IDS_KEY)
            settings.remove(JOIN_SESSION_KEY)
        } else {
            settings.putString(JOIN_SESSION_IDS_KEY, retryableLegacyIds.joinToString(","))
            settings.putString(JOIN_SESSION_KEY, retryableLegacyIds.last())
        }
    }

    /**
     * Failures are debug-logged and never thrown, so cleanup cannot abort the caller.
     */
    private fun removeJoinSessionFromCore(sessionId: String) {
        runCatching {
            core.removeSession(sessionId)
        }.onFailure { error ->
            platform.logDebug("removeSession failed for $sessionId: ${error.message}")
        }
    }

    /**
     * Settings keys and prefixes for the user JSON, the legacy per-conversation and join-session
     * state, and the readable-since and welcomed-device entries, plus the cache size limit.
     */
    companion object {
        private const val TAG = "MlsCryptoBridge"
        private const val USER_JSON_KEY = "user_json"
        private const val JOIN_SESSION_KEY = "mls_join_session_id"
        private const val JOIN_SESSION_IDS_KEY = "mls_join_session_ids"
        private const val JOIN_SESSION_STATE_PREFIX = "mls_join_session_state_"
        private const val SNAPSHOT_PREFIX = "mls_snapshot_"
        private const val BOOTSTRAPPED_PREFIX = "mls_bootstrapped_"
        private const val ARTIFACT_SEQ_PREFIX = "mls_artifact_seq_"
        private const val READABLE_SINCE_PREFIX = "mls_readable_since_"
        private const val WELCOMED_DEVICES_PREFIX = "mls_welcomed_devices_"
        private const val MAX_MEMORY_CACHE_ENTRIES = 256
        private const val DECRYPT_CACHE_PREFIX = "mls_decrypted_"
        private const val SENT_CACHE_PREFIX = "mls_sent_"
    }
}
