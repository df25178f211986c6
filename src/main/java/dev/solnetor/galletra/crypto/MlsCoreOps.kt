/*
 * Declares the operations of an MLS core as plain-value calls, so the caller holds all group state
 * between calls. Calls that act on a group take a serialized snapshot plus a Base64 snapshot
 * secret. They return strings or small result records rather than changing a shared object. The
 * fields of KeyPackageBundle reappear as inputs to later calls. Every method may throw
 * InternalException or MlsCoreException.
 */
package dev.solnetor.galletra.crypto

import uniffi.galletra_mls_core.InternalException
import uniffi.galletra_mls_core.MlsCoreException

interface MlsCoreOps {
    /**
     * Passed to generateKeyPackage, createGroup and createJoinSnapshot. Its credentialFingerprint
     * is repeated in KeyPackageBundle.
     */
    data class Identity(
        val userId: String,
        val deviceId: String,
        val credentialFingerprint: String
    )

    /**
     * joinSessionId has the same type as the argument of the same name in createJoinSnapshot.
     * joinSessionState matches the serializedState string that restoreJoinSession takes.
     */
    data class KeyPackageBundle(
        val keyPackage: String,
        val ciphersuite: String,
        val credentialFingerprint: String,
        val joinSessionId: String,
        val joinSessionState: String
    )

    /**
     * addMembers is the one group-changing call that returns the updated snapshot inside a record
     * rather than as a bare String. The record also carries the commit, the welcome and the
     * resulting epoch.
     */
    data class AddMembersData(
        val updatedSnapshotJson: String,
        val commit: String,
        val welcome: String,
        val epoch: Long
    )

    /**
     * commit and welcome are nullable, so an encryption may or may not produce them alongside the
     * ciphertext.
     */
    data class EncryptedMessage(
        val ciphertext: String,
        val epoch: Long,
        val wireFormat: String,
        val commit: String?,
        val welcome: String?
    )

    @Throws(InternalException::class, MlsCoreException::class)
    fun initIdentity(userId: String, deviceId: String): Identity

    @Throws(InternalException::class, MlsCoreException::class)
    fun generateKeyPackage(identity: Identity): KeyPackageBundle

    @Throws(InternalException::class, MlsCoreException::class)
    fun createGroup(conversationId: String, identity: Identity, snapshotSecretB64: String): String

    @Throws(InternalException::class, MlsCoreException::class)
    fun joinGroup(
        welcomeB64: String,
        serializedSnapshot: String,
        snapshotSecretB64: String
    ): String

    @Throws(InternalException::class, MlsCoreException::class)
    fun encryptMessage(
        serializedSnapshot: String,
        plaintext: String,
        snapshotSecretB64: String
    ): EncryptedMessage

    @Throws(InternalException::class, MlsCoreException::class)
    fun decryptMessage(
        serializedSnapshot: String,
        ciphertext: String,
        snapshotSecretB64: String
    ): String

    @Throws(InternalException::class, MlsCoreException::class)
    fun addMembers(
        serializedSnapshot: String,
        keyPackages: List<String>,
        snapshotSecretB64: String
    ): AddMembersData

    @Throws(InternalException::class, MlsCoreException::class)
    fun applyCommit(
        serializedSnapshot: String,
        commit: String,
        snapshotSecretB64: String
    ): String

    @Throws(InternalException::class, MlsCoreException::class)
    fun validateSnapshot(serializedSnapshot: String)

    /**
     * Reports its outcome as a Boolean as well as through the declared exceptions.
     */
    @Throws(InternalException::class, MlsCoreException::class)
    fun removeSession(sessionId: String): Boolean

    @Throws(InternalException::class, MlsCoreException::class)
    fun createJoinSnapshot(
        conversationId: String,
        identity: Identity,
        joinSessionId: String,
        snapshotSecretB64: String
    ): String

    @Throws(InternalException::class, MlsCoreException::class)
    fun restoreJoinSession(serializedState: String)

    @Throws(InternalException::class, MlsCoreException::class)
    fun exportSnapshot(serializedSnapshot: String, snapshotSecretB64: String): String
}
