/*
 * Coordinates MLS group work for conversations, moving the public entry points onto
 * Dispatchers.Default before handing them to the lock-aware helpers. It also publishes the commit
 * and welcome artifacts from an add-members result and registers fresh key packages.
 * Per-conversation mutexes serialize work on one conversation key. Three in-memory maps, each
 * behind its own Mutex, hold the lock table and the recovery throttles: a rotation cooldown per
 * conversation, and the last welcome key package per conversation and device.
 */
package dev.solnetor.galletra.service

import dev.solnetor.galletra.crypto.MlsAddMembersResult
import dev.solnetor.galletra.crypto.MlsArtifactApplyResult
import dev.solnetor.galletra.crypto.MlsCryptoBridge
import dev.solnetor.galletra.persistence.currentEpochMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MlsGroupManager(internal val mlsService: MlsService) {
    private val conversationLocksGuard = Mutex()
    /**
     * Only read or written while holding conversationLocksGuard, so concurrent callers asking for
     * the same key always receive the same Mutex.
     */
    private val conversationLocks = mutableMapOf<String, Mutex>()
    internal val recoveryRotateGuard = Mutex()
    /**
     * Epoch millis of the last rotation attempt per conversation key, read and written only under
     * recoveryRotateGuard.
     */
    internal val lastRecoveryRotateAt = mutableMapOf<String, Long>()
    private val recoveryWelcomeGuard = Mutex()
    /**
     * Keyed by "conversationKey|deviceId", holding the last key package id that triggered a
     * welcome retry.
     */
    private val lastRecoveryWelcomeKeyPackageByConversationDevice = mutableMapOf<String, String>()

    internal suspend fun <T> withConversationLock(key: String, block: suspend () -> T): T {
        // The guard is held only to find or create the per-key Mutex, not while block runs, so
        // different keys run in parallel; kotlinx Mutex is not reentrant, so re-locking the same
        // key inside block suspends forever.
        val lock = conversationLocksGuard.withLock { conversationLocks.getOrPut(key) { Mutex() } }
        return lock.withLock { block() }
    }

    suspend fun syncArtifacts(
        conversationType: String,
        conversationId: String,
        forceFullResync: Boolean = false,
    ): Boolean = withContext(Dispatchers.Default) {
        syncArtifactsUnderLock(conversationType, conversationId, forceFullResync)
    }

    // Rotates the local key package at most once per cooldown window for a conversation.
    internal suspend fun maybeRotateRecoveryKeyPackage(conversationKey: String) {
        val now = currentEpochMillis()
        val shouldRotate = recoveryRotateGuard.withLock {
            val last = lastRecoveryRotateAt[conversationKey]
            // With the 900,000 ms cooldown, last = 1,000,000 and now = 1,500,000 gives 500,000 <
            // 900,000, so no rotation happens.
            if (last != null && now - last < RECOVERY_ROTATE_COOLDOWN_MS) {
                false
            } else {
                // The timestamp is stored before rotating, so a failed rotation still uses up the
                // window.
                lastRecoveryRotateAt[conversationKey] = now
                true
            }
        }
        if (!shouldRotate) return
        println("MlsGroupManager [WARN] MLS recovery rotating key package for $conversationKey after unmatched Welcome")
        // Any failure from rotateKeyPackage, including a rejected registration, is swallowed here.
        runCatching {
            rotateKeyPackage()
        }
    }

    // Returns false when this device was already retried with the same key package.
    internal suspend fun shouldRetryWelcomedDeviceWithFreshKeyPackage(
        conversationKey: String,
        deviceId: String,
        keyPackageId: String,
    ): Boolean {
        val mapKey = "$conversationKey|$deviceId"
        return recoveryWelcomeGuard.withLock {
            val previous = lastRecoveryWelcomeKeyPackageByConversationDevice[mapKey]
            // A first call for a device, or a call with a different key package id, records the id
            // and returns true.
            if (previous == keyPackageId) {
                false
            } else {
                lastRecoveryWelcomeKeyPackageByConversationDevice[mapKey] = keyPackageId
                true
            }
        }
    }

    suspend fun ensureGroupMembers(
        conversationType: String,
        conversationId: String,
        memberIds: List<String>,
        currentUserId: String,
    ) {
        withContext(Dispatchers.Default) {
            syncAndEnsureGroupMembers(conversationType, conversationId, memberIds, currentUserId)
        }
    }

    internal suspend fun addMembersBestEffort(
        key: String,
        conversationType: String,
        conversationId: String,
        keyPackages: List<MlsKeyPackageResponse>,
    ): Boolean = withContext(Dispatchers.Default) {
        addMembersOneCommitEach(conversationType, conversationId, key, keyPackages)
    }

    internal suspend fun publishArtifacts(
        key: String,
        conversationType: String,
        conversationId: String,
        addResult: MlsAddMembersResult,
    ) {
        // The commit goes out before the welcome, both tagged with the same epoch; getOrThrow
        // means a failed commit publish stops the welcome from being sent.
        mlsService.publishArtifact(
            conversationType,
            conversationId,
            PublishMlsArtifactRequest(key, "commit", addResult.commit, addResult.epoch),
        ).getOrThrow()
        mlsService.publishArtifact(
            conversationType,
            conversationId,
            PublishMlsArtifactRequest(key, "welcome", addResult.welcome, addResult.epoch),
        ).getOrThrow()
    }

    suspend fun processLiveArtifact(
        conversationType: String,
        conversationId: String,
        artifactType: String,
        artifact: String,
        sequence: Long? = null,
        createdAt: String? = null,
    ): MlsArtifactApplyResult = withContext(Dispatchers.Default) {
        processLiveArtifactUnderLock(
            conversationType,
            conversationId,
            artifactType,
            artifact,
            sequence,
            createdAt,
        )
    }

    suspend fun rotateKeyPackage() {
        withContext(Dispatchers.Default) {
            // When no payload is generated, nothing is registered and the call returns normally.
            val kp = MlsCryptoBridge.generateKeyPackagePayload() ?: return@withContext
            mlsService.registerKeyPackage(
                RegisterMlsKeyPackageRequest(kp.deviceId, kp.keyPackage, kp.ciphersuite, kp.credentialFingerprint),
            ).getOrThrow()
        }
    }

    companion object {
        private const val RECOVERY_ROTATE_COOLDOWN_MS = 15 * 60 * 1000L
    }
}
